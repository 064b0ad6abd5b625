package com.garredor.rainbow.gameconnection.model.retriever;

import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataType;

/**
 * <p>
 *     This interface is used to determine the apporpriate URL for the request.
 * </p>
 */
public interface URLSupplyer {

    /**
     * mark this interface to know, if additional GET parameters (like a timestamp) can be added to
     * the URL after it was filtered or not.
     */
    public boolean acceptParametersToBeAddedAfter();

    /**
     * supplys the URL according to the datatype. This URLSupplyer should represent a storage object,
     * where the real logic for getting the final URL is placed.
     * Implementations of this interface then only need to call this method instead of a parallel logic
     * for retrieving the correct URL.
     * @param type the type, for which the URL should be supplyed.
     * @return the URL from where to load the specific RB_DataType from.
     */
    public String supplyURLForDataType(RB_DataType type);

}
