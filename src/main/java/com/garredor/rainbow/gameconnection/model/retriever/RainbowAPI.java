/*
 * Implements RestApi with three transports, each reporting through the caller's Callback. Text
 * requests go on a Volley queue created in the constructor, file uploads are multipart POSTs
 * through AsyncHttpClient, and file downloads run in an AsyncTask over HttpURLConnection that also
 * reports progress. All three resolve request paths through buildUrl, and a path starting with /
 * is prefixed by API_BASE_URL.
 */
package com.garredor.rainbow.gameconnection.model.retriever;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garredor.rainbow.api.retriever.ApiError;
import com.garredor.rainbow.api.retriever.Callback;
import com.garredor.rainbow.api.retriever.NetworkRequest;
import com.garredor.rainbow.api.retriever.RestApi;
import com.garredor.rainbow.api.types.DataObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class RainbowAPI implements RestApi {
	
	public static String API_BASE_URL = "http://api.backoffice.example";

	private final Context _applicationContext;
	RequestQueue _volleyQueue;

	public RainbowAPI(Context applicationContext) {
		_volleyQueue = Volley.newRequestQueue(applicationContext);
		_applicationContext = applicationContext;
	}

	/**
	 * A path starting with / is made absolute, for example /users becomes the base URL plus
	 * /users; any other string, such as a full URL, is used as is.
	 */
	private String buildUrl(NetworkRequest networkRequest) {
		String url = networkRequest.getUrlPath();

		if(url.startsWith("/")) {
			url = getBaseUrl()+url;
		}
		return url;
	}


	@Override
	public String getBaseUrl() {
		return API_BASE_URL;
	}


	/**
	 * The match ignores case, and any name other than POST, PUT or DELETE maps to GET.
	 */
	public int getVolleyCodedHttpMethod(String httpMethod) {
		int code = Request.Method.GET;
		if(httpMethod.equalsIgnoreCase("POST")) {
			code = Request.Method.POST;
		} else if(httpMethod.equalsIgnoreCase("PUT")) {
			code = Request.Method.PUT;
		} else if(httpMethod.equalsIgnoreCase("DELETE")) {
			code = Request.Method.DELETE;
		}
		return code;
	}
    
    @Override
	public void downloadStringFor(
			final NetworkRequest networkRequest,
			final Callback<String> delegate) {
        Log.i("DOWNLOAD", "Request : "+networkRequest.toString());

		StringRequest req = new StringRequest(getVolleyCodedHttpMethod(networkRequest.getHttpMethod()),
                buildUrl(networkRequest),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley's listener exposes no status code, so success always reports
                        // HTTP_OK.
                        delegate.success(response, HttpURLConnection.HTTP_OK, networkRequest);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
				// A status of -1 marks an error that came with no network response.
				int statusCode = -1;
				if(error.networkResponse != null) {
					statusCode = error.networkResponse.statusCode;
				}
                delegate.failure(new ApiError(error.getLocalizedMessage(), statusCode), networkRequest);
            }
        }) {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                // Form parameters carry the body text under the request's type name; Volley
                // encodes them only when getBody falls back to super.
                params.put(networkRequest.getTypeName(), networkRequest.getBodyAsText());

                return params;
            }

			@Override
			public byte[] getBody() throws AuthFailureError {
				DataObject obj = networkRequest.getBody();
				// A non-null body object is sent as its raw text, encoded in the platform default
				// charset, matching the JSON Content-Type header.
				return obj != null ? networkRequest.getBodyAsText().getBytes() : super.getBody();
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String>  params = new HashMap<>();
				params.put("Content-Type", "application/json");
				return params;
			}
		};

		_volleyQueue.add(req);
    }
    
    @Override
	public void uploadFileFor(
			final NetworkRequest networkRequest,
			final Callback<String> delegate) {
        Log.i("UPLOAD", "Request : "+networkRequest.toString());
        AsyncHttpClient client = new AsyncHttpClient();
        File myFile = new File(networkRequest.getFilePath());
        RequestParams params = new RequestParams();
        try {
			// The file is sent under the form field name file.
			params.put("file", myFile);
			client.post(buildUrl(networkRequest), params, new TextHttpResponseHandler() {
			    @Override
			    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			    	delegate.failure(new ApiError(throwable.getMessage(), statusCode), networkRequest);
			    }
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, String responseString) {
			    	delegate.success(responseString, statusCode, networkRequest);
			    }
			});
		} catch (FileNotFoundException e1) {
			// A missing file is reported at once with status -1, and no request is sent.
			delegate.failure(new ApiError(e1.getLocalizedMessage(), -1), networkRequest);
		}
    }

    @Override
	public void downloadFileFor(
			final NetworkRequest networkRequest,
			final Callback<String> delegate) {
        // Each download runs in its own task; progress and the result reach the delegate through
        // the AsyncTask callbacks on the main thread.
        new DownloadFileFromURL(delegate, networkRequest).execute();
    }

    /**
     * Background Async Task to download file
     * */
    class DownloadFileFromURL extends AsyncTask<Void, Float, File> {
		/**
		 * _lastError is set only by the catch, and _httpStatus stays -1 until a response code is
		 * read; together they form the failure reported in onPostExecute.
		 */
		String _lastError;
    	int _httpStatus;
		com.garredor.rainbow.api.retriever.Callback<String> _delegate;
		NetworkRequest _networkRequest;

    	public DownloadFileFromURL(Callback<String> delegate, NetworkRequest networkRequest) {
			_httpStatus = -1;
    		_delegate = delegate;
    		_networkRequest = networkRequest;
		}
		
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected File doInBackground(Void...toIgnore) {
        	Log.e("doInBackground ", _networkRequest.toString());
        	Log.e("->", "File path : "+_networkRequest.getFilePath());
        	
        	File outputFile = new File(_networkRequest.getFilePath());
        	// Creates missing parent folders so FileOutputStream can open the target path.
        	outputFile.getParentFile().mkdirs();

        	int count;
			try {
				URL url = new URL(buildUrl(_networkRequest));
				HttpURLConnection conection= (HttpURLConnection) url.openConnection();
				// The HTTP method name is passed through from the request.
				conection.setRequestMethod(_networkRequest.getHttpMethod());
	            conection.connect();
	            
	            // Read before getInputStream, so an error status that makes getInputStream throw
	            // is still reported with the failure.
	            _httpStatus = conection.getResponseCode();

	            // this will be useful so that you can show a tipical 0-100% progress bar
                final int lenghtOfFile = conection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(conection.getInputStream(), 8192);

                // Output stream to write file
                OutputStream output = new FileOutputStream(outputFile);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress(total*100.0f/lenghtOfFile);

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();              
                conection.disconnect();
			} catch (Exception e) {
				_lastError = "Erreur : "+e.getLocalizedMessage();
				// A failed download is reported as such, not as the file left at the path.
				outputFile = null;
			}

            // Null signals failure to onPostExecute, which then reports _lastError and
            // _httpStatus.
            return outputFile;
        }

        /**
         * Forwarding the progress percentage
         * */
        @Override
        protected void onProgressUpdate(Float... progress) {
            _delegate.progressChanged(progress[0],_networkRequest);
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(File file) {
			// Success hands back the written file's path together with the HTTP status read
			// earlier.
			if(file != null && file.exists()) {
        		_delegate.success(file.getPath(),_httpStatus, _networkRequest);
        	} else {
        		_delegate.failure(new ApiError(_lastError, _httpStatus), _networkRequest);
        	}
        }
    }
}
