/*
 * Uploads an image file as a multipart form POST in a background AsyncTask and reports start,
 * progress and outcome to an ImageUploadDelegate. doInBackground builds the whole body in memory
 * first, extra text fields then the image re-encoded as JPEG, and sends it up to three times when
 * a network error occurs. The parsed JSON reply goes to onPostExecute, which reads its status
 * field to choose success or failure. Progress moves through fixed steps of 0.15, 0.25, 0.65 and
 * 0.95.
 */
package com.garredor.rainbow.gameconnection.imageManagement;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Pair;

import com.garredor.rainbow.gameconnection.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploader extends AsyncTask<Void, Double, JSONObject>
{
    String _imagePath;
    String _url;
    /**
     * Width then height; null sends the image at its decoded size.
     */
    Pair<Integer, Integer> _maxSize;
    /**
     * Extra text fields; null sends none, otherwise they go out in TreeMap key order.
     */
    TreeMap<String, String> _extraParams;

    ImageUploadDelegate _delegate;

    public ImageUploader(String imagePath, String url, TreeMap<String, String> urlExtraParams, ImageUploadDelegate uploadDelegate, Pair<Integer, Integer> maximumImageSize)
    {
        _imagePath = imagePath;
        _delegate = uploadDelegate;
        _url = url;
        _extraParams = urlExtraParams;
        _maxSize = maximumImageSize;
    }

    @Override
    protected JSONObject doInBackground(Void... params)
    {
        JSONObject responseJSON = null;

        HttpURLConnection urlConnection = null;
        ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();

        // The boundary is the current time in milliseconds as decimal digits; it opens each part
        // and, with a trailing --, ends the body.
        String boundary = "" + System.currentTimeMillis();

        try
        {
            // Start by adding the extra textual parameters (just as is)
            if (_extraParams != null)
            {
                for (String paramKey : _extraParams.keySet())
                {
                    bodyStream.write(("--" + boundary + "\r\n").getBytes("UTF8"));
                    bodyStream.write(("Content-Disposition: form-data; name=\"" + paramKey + "\"\r\n\r\n").getBytes("UTF8"));
                    bodyStream.write((_extraParams.get(paramKey) + "\r\n").getBytes("UTF8"));
                }
            }

            publishProgress(0.15);

            // then compress and add the image
            Bitmap imageBitmap = BitmapFactory.decodeFile(_imagePath);

            // If the file cannot be decoded, no image part is written and only the text fields are
            // posted.
            if (imageBitmap != null)
            {
                if (_maxSize != null)
                    imageBitmap = Tools.resizeBitmapIfNeeded(imageBitmap, _maxSize.first, _maxSize.second);

                bodyStream.write(("--" + boundary + "\r\n").getBytes("UTF8"));
                // The file part is named userImage and takes its filename from the delegate.
                bodyStream.write(("Content-Disposition: form-data; name=\"userImage\"; filename=\"" + _delegate.getDestinationFilename() + "\"\r\n").getBytes("UTF8"));
                bodyStream.write("Content-Type: image/jpeg\r\n\r\n".getBytes("UTF8"));

                // Re-encodes as JPEG at quality 75 whatever the source format.
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 75, bodyStream);

                bodyStream.write("\r\n".getBytes("UTF8"));
            }

            bodyStream.write(("--" + boundary + "--\r\n").getBytes("UTF8"));

        } catch (IOException e)
        {
            e.printStackTrace();
        }

        publishProgress(0.25);


        // An IOException while connecting, sending or reading repeats the attempt, three attempts
        // at most; a MalformedURLException, caught first, or an unparsable reply ends the loop
        // with responseJSON null.
        int uploadAttempts = 0;
        boolean uploadFailed = false;
        do
        {
            try
            {
                URL url = new URL(_url);
                uploadAttempts++;

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                urlConnection.setRequestMethod("POST");

                // The body is complete before connecting, so its exact length can be fixed; this
                // has to be set before connect().
                urlConnection.setFixedLengthStreamingMode(bodyStream.size());

                // Two minutes each for connecting and for reading.
                urlConnection.setConnectTimeout(120000);
                urlConnection.setReadTimeout(120000);
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                urlConnection.setRequestProperty("Content-Length", bodyStream.size()+"");

                urlConnection.connect();

                OutputStream connectionOutputStream = new BufferedOutputStream(urlConnection.getOutputStream());

                bodyStream.writeTo(connectionOutputStream);

                connectionOutputStream.flush();
                connectionOutputStream.close();

                // Closing a ByteArrayOutputStream has no effect, so a retry can still write the
                // same body.
                bodyStream.close();

                // Cleared after a successful send, so a JSONException on this attempt ends the
                // loop; an IOException while reading still resends the whole body.
                uploadFailed = false;

                publishProgress(0.65);

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                String responseBody = readStream(in);
                in.close();

                responseJSON = new JSONObject(responseBody);

                publishProgress(0.95);
            }
            catch (MalformedURLException e) {

            } catch (IOException e) {
                // network errors are retried
                uploadFailed = true;

            } catch (JSONException e) {

            } finally {
                // Each attempt's connection is disconnected, whether it succeeded or not.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }
        while (uploadFailed && uploadAttempts < 3);

        return responseJSON;
    }

    /**
     * Joins lines with a newline after each, the last included, using the platform default
     * charset; closing the reader also closes ins.
     */
    private String readStream(InputStream ins) throws IOException
    {
        BufferedReader buffR = new BufferedReader(new InputStreamReader(ins), 8192);
        String line;
        StringBuilder strB = new StringBuilder();

        line = buffR.readLine();
        while (line != null)
        {
            strB.append(line + "\n");
            line = buffR.readLine();
        }
        buffR.close();

        return strB.toString();
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        // Each publishProgress call passes one value, so only values[0] is read; runs on the UI
        // thread.
        _delegate.uploadProgressChangedTo(values[0].floatValue(), this);
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        // null covers a malformed URL, an unparsable reply or three failed network attempts.
        if (response == null)
            _delegate.uploadHasFailedWithMessage("Erreur de téléchargement", this);
        else
        {
            try {
                // status is compared with OK ignoring case; any other value reports error_msg, and
                // a missing key falls to the catch.
                if (response.getString("status").equalsIgnoreCase("OK"))
                    _delegate.uploadHasSucceededForUploader(this);
                else
                    _delegate.uploadHasFailedWithMessage(response.getString("error_msg"), this);
            } catch (JSONException e) {
                _delegate.uploadHasFailedWithMessage("Erreur de format de réponse", this);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts.
        _delegate.uploadHasStartedForUploader(this);
    }

}
