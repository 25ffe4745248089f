/*
 * Downloads a remote content bundle, unzips it into a local directory and exposes settings from
 * the chosen payload. A call to doGetBundle starts a background fetch of a list of payload maps.
 * On the main thread, postGetBundleInfo picks the first map whose brandID value is "1". It then
 * either reuses a bundle file already in the directory or starts a background download, and
 * postGetBundle unzips that file into the same directory, sets complete and calls the listener.
 * The static task fields are non-null only while their step runs, which stops a second info fetch
 * or download from starting. The payload getters work only after a payload has been chosen, and
 * getConfig reads config.json from the unpacked files.
 */
package com.evdadex.posterize;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.evdadex.Services;
import com.evdadex.model.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Manage remote content for Posterize
 */

public class BundleManager {

    /**
     * Single shared instance, created on the first call to getInstance and reused after that.
     */
    private static BundleManager instance;

    /**
     * Non-null only while the info fetch is running; doGetBundle tests it and postGetBundleInfo
     * clears it.
     */
    private static GetBundleInfo getBundleInfoTask;
    /**
     * Non-null only while a download is running; postGetBundleInfo tests it, and postGetBundle or
     * a failed download clears it.
     */
    private static GetBundle getBundleTask;
    /**
     * Set only after a whole bundle has been unzipped without an exception; nothing in this class
     * sets it back to false.
     */
    private boolean complete = false;
    private static final String brandID = "wilcohessapp";
    private static final String remoteDir = "http://bundles.example/app/";

    /**
     * Receives onBundleComplete after a successful unzip; may be null, in which case completion is
     * only recorded in complete.
     */
    private BundleListener listener;
    /**
     * Payload map chosen from the info response; it stays null until an item matches, and the
     * getters below read from it.
     */
    private HashMap<String,String> payload;
    /**
     * Set by doGetBundle; it holds both the downloaded zip file and the files extracted from it.
     */
    private File directory;

    /**
     * Used by the download task only to send progress broadcasts; while it is null, no broadcasts
     * are sent.
     */
    private Context context;
    /**
     * Action of the progress broadcasts; TOTAL_BYTES carries the server's content length as a
     * long, and RECEIVED_BYTES carries the running byte count.
     */
    public static String ACTION_DOWNLOAD_PROGRESS = "BundleManager.DownloadProgress";

    public static String RECEIVED_BYTES = "com.evdadex.posterize.ReceivedBytes";
    public static String TOTAL_BYTES = "com.evdadex.posterize.TotalBytes";

    private BundleManager()
    {
        //singleton
    }

    /**
     * Initialize and return singleton instance
     */
    public static BundleManager getInstance()
    {
        if(instance == null)
        {
            instance = new BundleManager();
        }

        return instance;
    }

    /**
     * Fetch bundle information, then the bundle itself
     *
     * @param directory directory in which the bundle is stored
     */
    public void doGetBundle(final File directory)
    {
        // While an info fetch is in flight, the call is ignored, including its directory, so the
        // directory from the first caller is kept until that fetch ends.
        if(getBundleInfoTask == null)
        {
            this.directory = directory;
            getBundleInfoTask = new GetBundleInfo();
            getBundleInfoTask.execute();
        }
    }

    /**
     * Register listener to receive callback when bundle is ready to use
     *
     * @param listener
     */
    public void setBundleListener(final BundleListener listener)
    {
        this.listener = listener;
    }

    /**
     * Callback fires when bundle information has been fetched
     *
     * @param response
     * @see GetBundleInfo
     */
    private void postGetBundleInfo(Response response)
    {
        //finished getting bundle info
        getBundleInfoTask = null;

        // A null response is logged as the server being unreachable, and nothing further is
        // started.
        if(response == null)
        {
            Log.e("BundleManager","Could not reach Posterize bundle server");
            return;
        }

        // The payload is cast to a list of string maps, and the first match wins: for items with
        // brandID values "0", "1", "1", the second item is chosen.
        for(final HashMap<String, String> item : (ArrayList<HashMap<String, String>>)response.payload)
        {
            if(item.get(brandID).equals("1"))
            {
                payload = item;
                break;
            }
        }

        if(payload == null)
        {
            Log.e("BundleManager","Could not find payload.");
        }
        else
        {
            // A download already in flight is not duplicated.
            if(getBundleTask == null)
            {
                // A file with the bundle name already present is taken as downloaded and is
                // unzipped directly; if it is corrupt, postGetBundle deletes it so a later call
                // downloads it again.
                if((new File(directory, getBundleName())).exists()) {

                    // Runs synchronously here, still on the main thread inside the info task's
                    // onPostExecute.
                    postGetBundle();

                } else {

                    getBundleTask = new GetBundle();

                    getBundleTask.execute();
                }

            }

        }


    }

    /**
     * Callback fires when bundle data has been pulled; unzips the bundle into the directory
     *
     * @see GetBundle
     */
    private void postGetBundle()
    {
        //finished fetching bundle
        getBundleTask = null;

        // Every zip entry is written under directory, replacing any file with the same relative
        // name.
        File bundleFile = new File(directory, getBundleName());
        try (final FileInputStream inputStream = new FileInputStream(bundleFile);
             final ZipInputStream zipInput = new ZipInputStream(inputStream)) {

            ZipEntry entry = null;
            while((entry = zipInput.getNextEntry()) != null)
            {
                File target = new File(directory, entry.getName());
                // Canonical paths are compared, so an entry named like "../x" that resolves
                // outside directory is skipped with a warning instead of being written.
                if(!isWithinDirectory(directory, target))
                {
                    Log.w("BundleManager","Skipping bundle entry outside of directory: " + entry.getName());
                    continue;
                }
                // Directory entries only create folders; their files come as separate entries.
                if(entry.isDirectory())
                {
                    if(!target.isDirectory())
                    {
                        target.mkdirs();
                    }
                    continue;
                }
                if(target.exists())
                    target.delete();
                // Parent folders are created here as well, because a file entry can come before
                // its directory entry, or have no directory entry at all.
                target.getParentFile().mkdirs();
                try (FileOutputStream output = new FileOutputStream(target)) {
                    // Reads from zipInput stop at the end of the current entry, so this loop
                    // copies exactly one entry; the wrapper is not closed, because closing it
                    // would also close zipInput.
                    BufferedInputStream input = new BufferedInputStream(zipInput);
                    int read = -1;
                    byte[] buffer = new byte[1024];
                    while((read = input.read(buffer)) != -1)
                    {
                        output.write(buffer, 0, read);
                    }
                    output.flush();
                    output.close();
                }
            }
            zipInput.close();
        } catch (Exception ex)  {
            // Any failure leaves complete false and the listener not called.
            Log.e("BundleManager","Exception unzipping Posterize bundle: " + ex.getMessage(),ex);
            // the bundle is bad: drop it so that the next tour downloads it again
            bundleFile.delete();
            return;
        }

        // Reached only after every entry has been processed without an exception.
        complete = true;
        if(listener != null)
        {
            listener.onBundleComplete();
        }
    }

    /**
     * Context used for progress broadcasts; passing null turns them off.
     */
    public void setContext(Context c) {

        this.context = c;

    }

    /**
     * Check that a file resolves to a location inside the given base directory
     */
    private static boolean isWithinDirectory(File base, File target) throws IOException
    {
        // Canonical paths resolve "." and ".." segments before comparing; with a null base, the
        // process's current directory is used.
        final String basePath = (base != null ? base : new File("")).getCanonicalPath();
        final String targetPath = target.getCanonicalPath();
        // The separator suffix prevents a sibling with a shared prefix from matching: for base
        // /a/files, target /a/files2/x does not start with "/a/files/", so it is rejected.
        return targetPath.equals(basePath)
                || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Retrieve directory in which bundle is stored
     */
    public File getDirectory()
    {
        return directory;
    }

    /**
     * Prompt to share offer after receiving coupon
     */
    public String getSharePrompt()
    {
        // Like the other payload getters, this needs postGetBundleInfo to have chosen a payload,
        // and it returns null when the key is absent.
        return payload.get("shareprompt");
    }

   /**
     * String to display when player has lost
     */
    public String getLossText()
    {
        return payload.get("losstext");
    }

    /**
     * String to display when player wins
     */
    public String getWinText()
    {
        return payload.get("wintext");
    }

    /**
     * Image tag to display when player loses
     */
    public String getLossImageTag()
    {
        return payload.get("lossimage");
    }

    /**
     * Image tag to display when player wins
     */
    public String getWinImageTag()
    {
        return payload.get("winimage");
    }

    /**
     * Returns the text between src=" and the next double quote: for <img src="p/x.png" alt="">,
     * indexOf finds the s, +5 skips the five characters src=", and substring gives p/x.png. It
     * returns null when either delimiter is missing.
     */
    public String getLossImageURL() {

        String result = null;
        String imageTag;

        imageTag = getLossImageTag();

        int srcIndex = imageTag.indexOf("src=\"");
        if (srcIndex >= 0) {
            srcIndex += 5;

            int srcEndIndex = imageTag.indexOf("\"", srcIndex);
            if(srcEndIndex >= 0) {
                result = imageTag.substring(srcIndex, srcEndIndex);
            }

        }

        return result;

    }

    /**
     * Same src extraction as getLossImageURL, applied to the win image tag.
     */
    public String getWinImageURL() {

        String result = null;
        String imageTag;

        imageTag = getWinImageTag();

        int srcIndex = imageTag.indexOf("src=\"");
        if (srcIndex >= 0) {
            srcIndex += 5;

            int srcEndIndex = imageTag.indexOf("\"", srcIndex);
            if(srcEndIndex >= 0) {
                result = imageTag.substring(srcIndex, srcEndIndex);
            }

        }

        return result;

    }

    /**
     * Get name of posterize bundle
     */
    public String getBundleName()
    {
        // The same name serves as the local file name in directory and as the path appended to
        // remoteDir for the download.
        return payload.get("bundlename");
    }

    /**
     * Get configuration data for posterize content as a hashmap,
     * or null if it cannot be read
     */
    public HashMap<String,Object> getConfig()
    {
        // Parses config.json from directory, takes its posterizeConfig value and converts it to a
        // map; any exception, such as a missing file or bad JSON, is logged and gives null.
        try
        {
            final InputStream inputStream = new FileInputStream(new File(directory, "config.json"));

            final ObjectMapper mapper = new ObjectMapper();

            final ConfigResponse response = mapper.readValue(inputStream, ConfigResponse.class);

            final Object config = response.getPosterizeConfig();

            inputStream.close();

            // Jackson reads posterizeConfig as an untyped object, so convertValue reshapes a JSON
            // object into a string-keyed map of nested values.
            return mapper.convertValue(config, new TypeReference<HashMap<String,Object>>(){});
        }
        catch(Exception e)
        {
            Log.e("BundleManager", "Config not found", e);
            return null;
        }
    }

    /**
     * Used to determine if posterize bundle is successfully loaded
     */
    public boolean isComplete()
    {
        return complete;
    }

    /**
     * Callback for general bundle events
     *
     */
    static public abstract class BundleListener
    {
        /**
         * Called on the main thread, because postGetBundle runs only from onPostExecute callbacks.
         */
        public abstract void onBundleComplete();
    }

    /**
     * Asynchronously fetches bundle information
     *
     */
    class GetBundleInfo extends AsyncTask<Object,Void,Response>
    {
        @Override
        protected Response doInBackground(Object... params)
        {
            // Runs off the main thread; the returned Response, possibly null, is passed to
            // postGetBundleInfo in onPostExecute.
            return Services.getPosters();
        }

        @Override
        protected void onPostExecute(Response response)
        {
            postGetBundleInfo(response);
        }
    }

    /**
     * Asynchronously fetches Posterize assets
     *
     */
    class GetBundle extends AsyncTask<Object,Void,Boolean>
    {

        public GetBundle() {

        }

        @Override
        protected Boolean doInBackground(Object... params)
        {



            // Built before the try so that the catch can delete a partial file.
            final File target = new File(directory, getBundleName());

            try
            {
                final URL url = new URL(remoteDir + getBundleName());
                final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                connection.connect();


                // getContentLength returns an int, -1 when the server sends no length, widened
                // here to long.
                long contentLength = connection.getContentLength();

                if(target.exists())
                    target.delete();
                try (final FileOutputStream output = new FileOutputStream(target);
                     final InputStream input = connection.getInputStream()) {

                    long receivedBytes = 0;
                    int bytesRead;
                    final byte[] buffer = new byte[1024];

                    // Include the total number of bytes in the broadcast intent
                    Intent downloadIntent = new Intent();
                    downloadIntent.setAction(BundleManager.ACTION_DOWNLOAD_PROGRESS);
                    downloadIntent.putExtra(TOTAL_BYTES, contentLength);

                    while((bytesRead = input.read(buffer)) > 0)
                    {
                        receivedBytes += bytesRead;
                        output.write(buffer, 0, bytesRead);

                        // If there's a context, send out a broadcast
                        // that includes the number of bytes received so far.

                        if(context != null) {

                            downloadIntent.putExtra(BundleManager.RECEIVED_BYTES, receivedBytes);
                            context.sendBroadcast(downloadIntent);

                        }

                    }
                    output.flush();
                    output.close();
                    input.close();
                }
            }
            catch (Exception ex)
            {
                // Any failure removes the partial file so it is not later taken as a complete
                // bundle, and reports false.
                Log.e("BundleManager","Exception downloding Posterize bundle: " + ex.getMessage(),ex);
                if(target.exists())
                {
                    target.delete();
                }
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // On success, the unzip runs on the main thread; on failure, only the guard is
            // cleared, so a later info response can start a new download.
            if(success)
            {
                postGetBundle();
            }
            else
            {
                getBundleTask = null;
            }
        }
    }

    /**
     * Configuration information
     *
     */
    @JsonIgnoreProperties(ignoreUnknown=true)
    static class ConfigResponse implements Serializable
    {
        /**
         * Only posterizeConfig is mapped; the ignoreUnknown annotation lets other top-level keys
         * in config.json be skipped instead of failing the parse.
         */
        private static final long serialVersionUID = 1L;

        @JsonProperty("posterizeConfig")
        private Object posterizeConfig;

        private ConfigResponse() {}

        public Object getPosterizeConfig() {
            return posterizeConfig;
        }
    }
}
