/*
 * An upload reply that keeps the reply's "value" entry as the created id when that entry is a
 * string.
 */
package com.garredor.rainbow.gameconnection.model.datatypes;

public class RB_DataUploadResultIdCreated extends RB_DataUploadResult {
	
	private String _idCreated;

	public RB_DataUploadResultIdCreated(Object rawData) {
		super(rawData);
	}

	/**
	 * Runs inside the superclass constructor. _idCreated has no initialiser, so the value set here
	 * is not reset afterwards.
	 */
	@Override
	protected void setRootObject(Object rootObj) {
		if(rootObj instanceof String)
			this._idCreated = (String) rootObj ;
	}

	public String getIdCreated() {
		return _idCreated;
	}
}
