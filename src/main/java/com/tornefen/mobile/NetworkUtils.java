/*
 * Performs HTTP transfers against external storage: uploading a stored file as a Base64 field in a
 * JSON POST body, streaming a GET response into a stored file, and running a general request whose
 * body is returned as text. Each public method returns a JSON string with responseText, status and
 * responseHeaders, preset to an empty text, status 500 and null headers and overwritten only when
 * a response arrives. Argument or transport failures put a serialized object with Message and
 * Error into responseText instead. File paths are resolved under the external storage directory
 * and checked by isInBaseDirectory before any connection opens, and all three methods share
 * setHttpHeaders for request headers and parseHttpHeaderResponse for response headers.
 */
package com.tornefen.mobile;

import android.os.Environment;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {
	
	private static String TAG = "NetworkUtils";
	
	/**
	 * Validation stops at the first failed check, and the connection is opened only while errObj
	 * is still null, so a bad argument never causes network traffic.
	 */
	public String upload(String targetURL,JSONArray headers,int timeout , String fileName, String sourceFile , String parentId){
		HttpURLConnection connection = null;
        JSONObject outObj = new JSONObject();
        JSONObject errObj = null;
        File srcFile = null;
        OutputStreamWriter os = null;
        InputStream is = null;
        try{
        	// These defaults are what the caller receives if a JSONException later aborts the
        	// method part way.
        	outObj.put("responseText", "");
    		outObj.put("status",500);
    		outObj.put("responseHeaders",JSONObject.NULL);
    		
    		// Trimming means an argument of only spaces is treated as missing.
    		String src = (sourceFile != null) ? sourceFile.trim() : null;
    		String dest = (fileName != null) ? fileName.trim() : null;
    		String pid = (parentId != null) ? parentId.trim() : null;
    		
    		if(src == null || src.length() == 0){
    			LOG.e(TAG, "Missing source filename.");
    			errObj = new JSONObject();
    			errObj.put("Message","Missing source filename.");
    			errObj.put("Error", "HTTP_ERROR");
    		}else if(dest == null || dest.length() == 0){
    			LOG.e(TAG, "Missing destination filename.");
    			errObj = new JSONObject();
    			errObj.put("Message","Missing destination filename.");
    			errObj.put("Error", "HTTP_ERROR");
    		}else if(pid == null || pid.length() == 0){
    			LOG.e(TAG, "Missing parentId.");
    			errObj = new JSONObject();
    			errObj.put("Message","Missing parentId.");
    			errObj.put("Error", "HTTP_ERROR");
    		}else{
    			// A relative name such as "../x" resolves outside the storage directory and is
    			// rejected by the canonical path check that follows.
    			File filePath = Environment.getExternalStorageDirectory();
    			srcFile = new File(filePath, src);
    			if(!isInBaseDirectory(filePath, srcFile)){
    				LOG.e(TAG, "Source file outside of storage directory: " + srcFile.getPath());
    				errObj = new JSONObject();
        			errObj.put("Message","Invalid source path.");
        			errObj.put("Error", "HTTP_ERROR");
    			}else if(!srcFile.getParentFile().exists() || !srcFile.canRead()){
    				LOG.e(TAG, "Source file does not exist or not readable: " + srcFile.getPath());
    				errObj = new JSONObject();
        			errObj.put("Message","Source file does not exist or not readable.");
        			errObj.put("Error", "HTTP_ERROR");
    			}
    		}
    		
    		if(errObj == null){
	    		try {

	    			URL url = new URL(targetURL);
	        		connection = (HttpURLConnection)url.openConnection();
	        		String method = "POST";
	        		connection.setRequestMethod(method);
	        		connection.setConnectTimeout(timeout);
	        		// This default is set before the caller's headers, so a caller entry named
	        		// Content-Type replaces it.
	        		connection.setRequestProperty("Content-Type", "application/json");
	        		setHttpHeaders(connection, headers);
	        		connection.setDoInput(true);
	        		connection.setDoOutput(true);
	        		
	        		// The whole file is read and encoded in memory before the request body is
	        		// opened, so an unreadable file fails here with nothing sent.
	        		JSONObject data = getUploadData(pid, dest, srcFile);
	
	        		// OutputStreamWriter without a charset argument encodes with the platform
	        		// default charset.
	        		os = new OutputStreamWriter(connection.getOutputStream());
	        		os.write(data.toString());
	        		os.flush();
	        		os.close();
	        		// Clearing the reference keeps the outer finally block from closing the writer
	        		// a second time.
	        		os = null;

	                // getResponseCode sends the request and waits for the reply; for codes above
	                // 299 the body comes from getErrorStream, which may return null.
	                int status = connection.getResponseCode();
	                Map<String, List<String>> headerFields = connection.getHeaderFields();
	
	                if(status > 299){
	                	is = connection.getErrorStream();
	                }else{
	                	LOG.d(TAG, "Uploaded file: " + srcFile.getPath());
	                	is = connection.getInputStream();
	                }
	                
	                // readLine drops line breaks and lines are appended with no separator, so a
	                // body of "a\nb" is returned as "ab".
	                StringBuffer response = new StringBuffer("");
	                if (is != null) {
	        			BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	        			String line;
	        			while ((line = rd.readLine()) != null) {
	        				response.append(line);
					   }
					   rd.close();
	        		}
					LOG.d(TAG, "Upload server response: " + response.toString());
					outObj.put("responseText", response.toString());
					if (is != null) {
						is.close();
					}
					is = null;
					JSONObject httpHeaders = parseHttpHeaderResponse(headerFields);
					outObj.put("status", status);
					outObj.put("responseHeaders", httpHeaders);
	                
	                
	            } catch (Exception e) {
	            	// srcFile is always set here, since this block runs only after every
	            	// validation branch passed.
	            	LOG.e(TAG, "Unexpected exception for file: " + srcFile.getPath(), e);
	            	errObj = new JSONObject();
        			errObj.put("Message",e.toString());
        			errObj.put("Error", "HTTP_ERROR");
        			// Status goes back to 500 so the error result never carries a status from a
        			// response that was partly processed.
        			outObj.put("status",500);
	            } finally {
	                if (connection != null) {
	                    connection.disconnect();
	                }
	            }
    		}
    		
    		if (errObj != null) {
    			// The error object is nested as a string, so callers must parse responseText a
    			// second time to read Message and Error.
    			outObj.put("responseText", errObj.toString());
    		}
    		
        }catch(JSONException e){
        	// The exception is only printed; the method still returns whatever fields were put
        	// before it.
        	e.printStackTrace();
        }finally {
        	if(os != null){
        		try{ os.close(); }catch(Exception e){}
        	}
        	if(is != null){
        		try{ is.close(); }catch(Exception e){}
        	}
        }
		return outObj.toString();
		    
	}
	
	/**
	 * Any IOException from reading the file propagates to the caller, where upload turns it into
	 * an HTTP_ERROR result.
	 */
	private JSONObject getUploadData(String parentId, String fileName , File source) throws IOException{
		
		JSONObject data = new JSONObject();
		try{
			data.put("name", fileName);
			data.put("ParentId", parentId);
			data.put("body", getBaseEncodedFile(source));
		}catch(JSONException e){
			e.printStackTrace();
		}
		return data;
		
		
	}
	
	private String getBaseEncodedFile(File source) throws IOException{
		byte[] bytes = loadFile(source);
		// Base64.DEFAULT inserts line breaks into the output, and these end up escaped inside the
		// JSON body.
		String encodedString = Base64.encodeToString(bytes, Base64.DEFAULT);
		return encodedString;
		
	}
	
	/**
	 * The array is sized from length() up front, and the loop repeats because a single read may
	 * fill only part of it.
	 */
	private static byte[] loadFile(File pFile) throws IOException{
		long fileSize = pFile.length();
		// Java arrays are indexed by int, so a larger file cannot fit in one byte array.
		if (fileSize > Integer.MAX_VALUE) {
		    throw new IOException("File too large to read.");
		}

		byte[] bytes = new byte[(int)fileSize]; 

		InputStream in = null;
		int totalBytesRead = 0;
		
		try {
			in = new FileInputStream(pFile);

			while(totalBytesRead < bytes.length){
				int bytesRead = in.read(bytes, totalBytesRead, bytes.length - totalBytesRead);
				if(bytesRead < 0){
					break;
				}
				totalBytesRead += bytesRead;
			}
			
			
			// A file that shrank after length() was taken ends the stream early and is reported as
			// incomplete; bytes added after that call are never read.
			if(totalBytesRead < bytes.length){
				throw new IOException("Reading of file incomplete  " + pFile.getName());
			}
			in.close();
			in = null; 
		}
		finally{
			if ( in != null ){ 
				try { in.close(); } catch (Exception ex2) {}
			}
		}
		return bytes;
	}
	
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing; the trailing separator
	 * makes "/storage/emulated/0x/f" fail against base "/storage/emulated/0", and the base
	 * directory itself is also rejected because its path lacks that separator.
	 */
	private static boolean isInBaseDirectory(File base, File file){
		try{
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		}catch(IOException e){
			return false;
		}
	}
	
	/**
	 * On success the body is streamed to the file and responseText stays empty; on a status above
	 * 299 no file is written and the server body becomes responseText.
	 */
	public String download(String targetURL, JSONArray headers, int timeout , String outputFileName){
		HttpURLConnection connection = null;
        JSONObject outObj = new JSONObject();
        JSONObject errObj = null;
        File destFile = null;
        InputStream is = null;
        OutputStream os = null;
        try{
        	outObj.put("responseText", "");
    		outObj.put("status",500);
    		outObj.put("responseHeaders",JSONObject.NULL);
    		
    		String out = (outputFileName != null) ? outputFileName.trim() : null;
    		if(out == null || out.length() == 0){
    			errObj = new JSONObject();
    			errObj.put("Message","Missing desitnation filename.");
    			errObj.put("Error", "HTTP_ERROR");
    		}else{
    			File filePath = Environment.getExternalStorageDirectory();
    			destFile = new File(filePath, out);
    			if(!isInBaseDirectory(filePath, destFile)){
    				LOG.e(TAG, "Destination path outside of storage directory: " + destFile.getPath());
    				errObj = new JSONObject();
        			errObj.put("Message","Invalid desitnation path.");
        			errObj.put("Error", "HTTP_ERROR");
    			}else if(!destFile.getParentFile().exists()){
    				// The result of mkdirs is ignored because the next check tests that the parent
    				// exists and is writable.
    				destFile.getParentFile().mkdirs();
    			}
    			
    			if(errObj == null && (!destFile.getParentFile().exists() || !destFile.getParentFile().canWrite())){
    				LOG.e(TAG, "Cannot write to desitnation path: " + destFile.getParentFile().getPath());
    				errObj = new JSONObject();
        			errObj.put("Message","Cannot write to desitnation path.");
        			errObj.put("Error", "HTTP_ERROR");
    			}
    			
    			// An existing file that cannot be written is refused before the connection opens.
    			if(errObj == null && destFile.exists() && !destFile.canWrite()){
    				LOG.e(TAG, "Cannot overwrite to desitnation file: " + destFile.getPath());
    				errObj = new JSONObject();
        			errObj.put("Message","Cannot overwrite to desitnation file.");
        			errObj.put("Error", "HTTP_ERROR");
    			}
    		}
    		
    		if(errObj == null){
	    		try {

	    			URL url = new URL(targetURL);
	        		connection = (HttpURLConnection)url.openConnection();
	        		String method = "GET";
	        		connection.setRequestMethod(method);
	        		connection.setConnectTimeout(timeout);
	        		setHttpHeaders(connection, headers);
	        		connection.setDoInput(true);
	        		connection.setDoOutput(false);
	

	                int status = connection.getResponseCode();
	                Map<String, List<String>> headerFields = connection.getHeaderFields();
	
	                // The error body is read as text only, so an existing destination file is left
	                // untouched on a server error.
	                if(status > 299){
	                	is = connection.getErrorStream();
	                	StringBuffer response = new StringBuffer("");
		                if (is != null) {
		        			BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		        			String line;
		        			while ((line = rd.readLine()) != null) {
		        				response.append(line);
						   }
						   rd.close();
		        		}
						LOG.i(TAG, "Error from server: " + response.toString());
						outObj.put("responseText", response.toString());
	                	
	                }else{
	                	LOG.d(TAG, "Writing file: " + destFile.getPath());
	                	is = connection.getInputStream();
	                	// FileOutputStream truncates an existing file, so a download that fails
	                	// mid-stream leaves a partial file in place.
	                	os = new FileOutputStream(destFile);
	                	
	                	byte[] buffer = new byte[4028];
	                	int len = 0;
	                	while((len=is.read(buffer)) != -1){
	                		os.write(buffer,0,len);
	                	}
	                	os.flush();
	                	os.close();
	                	// Clearing both references keeps the outer finally block from closing the
	                	// streams twice.
	                	os = null;
	                	is.close();
	                	is = null;
	                	
	                }
	                
	                // Status and headers are recorded for success and server errors alike; only an
	                // exception keeps status at 500.
	                JSONObject httpHeaders = parseHttpHeaderResponse(headerFields);
					outObj.put("status", status);
					outObj.put("responseHeaders", httpHeaders);
	                
	                
	            } catch (Exception e) {
	            	LOG.e(TAG, "Enexpected exception for file: " + destFile.getPath(), e);
	            	errObj = new JSONObject();
        			errObj.put("Message",e.toString());
        			errObj.put("Error", "HTTP_ERROR");
        			outObj.put("status",500);
	            } finally {
	                if (connection != null) {
	                    connection.disconnect();
	                }
	            }
    		}
    		
    		if (errObj != null) {
    			outObj.put("responseText", errObj.toString());
    		}
    		
        }catch(JSONException e){
        	e.printStackTrace();
        }finally {
        	if(is != null){
        		try{ is.close(); }catch(Exception e){}
        	}
        	if(os != null){
        		try{ os.close(); }catch(Exception e){}
        	}
        	
        }
		return outObj.toString();
	}
	
	
	/**
	 * Unlike the other two methods, no file is involved and the response body, read as UTF-8 text,
	 * is returned in responseText.
	 */
	public String executeHttp(String targetURL , JSONArray headers, String method, int timeout , String data) {
	
        HttpURLConnection connection = null;
        
        JSONObject outObj = new JSONObject();
        try{
        	outObj.put("responseText", "");
    		outObj.put("status",500);
    		outObj.put("responseHeaders",JSONObject.NULL);
        	try {
        		URL url = new URL(targetURL);
        		connection = (HttpURLConnection)url.openConnection();
        		// The method is matched case-insensitively and upper-cased, so "put" becomes
        		// "PUT", while null or any other verb such as "PATCH" falls back to "GET".
        		method = (method != null && (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("PUT") || method.equalsIgnoreCase("DELETE"))) ? method.toUpperCase() : "GET";
        		connection.setRequestMethod(method);
        		connection.setConnectTimeout(timeout);
        		setHttpHeaders(connection, headers);
        		connection.setDoInput(true);
        		// Only POST opens an output stream, so data passed with PUT or DELETE is not sent.
        		connection.setDoOutput(method.equals("POST"));
        		if(method.equals("POST")){
        			// A POST with null or empty data is sent with no body.
        			if(data != null && data.length() > 0){
        				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        				// Sent as UTF-8, the charset that the responses are read in.
        				wr.write(data.getBytes("UTF-8"));
        				wr.flush();
        				wr.close();
        			}
        		}
        		int status = connection.getResponseCode();
        		Map<String, List<String>> headerFields = connection.getHeaderFields();
        		InputStream is = null;
        		if(status > 299){
        			is = connection.getErrorStream();
        		}else{
        			is = connection.getInputStream();
        		}

        		StringBuffer response = new StringBuffer("");
        		if (is != null) {
        			BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        			String line;
        			while ((line = rd.readLine()) != null) {
        				response.append(line);
				   }
				   rd.close();
        		}
				JSONObject httpHeaders = parseHttpHeaderResponse(headerFields);
				outObj.put("status", status);
				outObj.put("responseText", response.toString());
				outObj.put("responseHeaders", httpHeaders);
        	} catch (Exception e) {
        		// This catches every failure in the request, including a malformed URL or a
        		// timeout, and reports it as status 500.
        		JSONObject errObj = new JSONObject();
    			errObj.put("Message",e.toString());
    			errObj.put("Error", "HTTP_ERROR");
    			outObj.put("status",500);
    			outObj.put("responseText",errObj.toString());
        	} finally {
        		if (connection != null) {
        			connection.disconnect();
        		}
        	}
        } catch(JSONException ex){
        	ex.printStackTrace();
        }
		return outObj.toString();
	}
	
	/**
	 * Each entry must be an object holding both Header and Value; other entries are skipped
	 * silently, and a later entry with the same header name replaces an earlier one.
	 */
	private void setHttpHeaders(HttpURLConnection connection , JSONArray headers){
		if(connection != null && headers != null && headers.length() > 0){
    		for(int i=0; i < headers.length(); i++){
	        	try{
	        		JSONObject o = headers.getJSONObject(i);  			
	    			if(o.has("Header") && o.has("Value")){
	    				connection.setRequestProperty(o.getString("Header"),o.getString("Value"));
	    			}
	        	}catch(JSONException ex){}
    		}
    	}
	}
	
	/**
	 * Multiple values for one header are joined with ";", so two Set-Cookie values "a=1" and "b=2"
	 * become "a=1;b=2", and an empty value list gives "".
	 */
	private JSONObject parseHttpHeaderResponse(Map<String, List<String>> headerFields){
		JSONObject headerObj = new JSONObject();
		for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
		    List<String> values = entry.getValue();
		    Iterator<String> iter = values.iterator();
		    StringBuilder joinedValues = new StringBuilder(iter.hasNext() ? iter.next() : "");
		    while (iter.hasNext()) {
		    	joinedValues.append(";").append(iter.next());
		    }
		    // HttpURLConnection reports the status line under a null key, which JSON cannot hold,
		    // so that entry is left out.
		    if(entry.getKey() != null){
		    	try{
			    	headerObj.put(entry.getKey(), joinedValues.toString());
			    }catch(JSONException e){}
		    }
		}
		return headerObj;
	}

}
