/*
 * Declares the network contract: string download, file download and file upload each take a
 * NetworkRequest and answer through a Callback<String>.
 */
package com.garredor.rainbow.api.retriever;

public interface RestApi {
    void downloadStringFor(NetworkRequest request, Callback<String> callback);

    void downloadFileFor(NetworkRequest request, Callback<String> callback);

    void uploadFileFor(NetworkRequest request, Callback<String> callback);

    String getBaseUrl();
}
