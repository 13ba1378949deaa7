/*
 * Loads render-model files into an in-memory map from file name to bytes, either by unpacking a
 * ZIP stream or, for the shared default, by reading three fixed asset files. The public
 * constructor runs parser over the stream, which stores each non-directory entry's bytes, keeps a
 * Readme.txt entry's text in readme instead, and skips names containing "./". The parse returns
 * null if the whole pass runs past 5000 ms or throws IOException. loacDefault builds one instance
 * with the private constructor and caches it in a static field.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class ZipFileUtils{
	private static final String TAG = "ZipFileUtils";
	
	/**
	 * Keys are ZIP entry names, or "Overlay/<model><extension>" for the default instance.
	 */
	HashMap<String,byte[]> fileMap;
	String readme;
	
    //dummy
    private ZipFileUtils(){
    	fileMap = new HashMap<String,byte[]>();
    	readme = "None";
    }
	public ZipFileUtils(InputStream inputStream){
		fileMap = new HashMap<String,byte[]>();
		readme = "None";
		
		// Replaces the map built above. It is null when inputStream is null or the parse times
		// out or fails.
		fileMap = parser(inputStream);
	}
	
	static ZipFileUtils defaultZip = null;
	/**
	 * Sizes the buffer from available() and fills it with a single read call; on IOException it
	 * prints the trace and returns null.
	 */
	static byte[] read(Context context, String filename) {
		Log.i(TAG,"open " + filename);
		try (InputStream in =context.getAssets().open(filename)) {
			int length = in.available();
			byte [] buffer = new byte[length];
			in.read(buffer);
	
			return buffer;
		} catch (IOException e) {
		    e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The first call fills the cached instance and later calls return it as is, even if some
	 * assets were absent. For the ".mtl" step, asset
	 * rendermodels/vr_controller_tank_0_8/vr_controller_tank_0_8.mtl is stored under key
	 * Overlay/vr_controller_tank_0_8.mtl.
	 */
	static ZipFileUtils loacDefault(Context context){
		if(defaultZip!=null){
			return defaultZip;
		}
		
		// The private constructor leaves a non-null empty map, so the puts below can run.
		defaultZip = new ZipFileUtils();
		
		String ManufacturerName = "Overlay";
		String renderModelNames = "vr_controller_tank_0_8";
		String fileType = ".mtl";
		byte[] buf = read(context,"rendermodels/"+renderModelNames+"/"+renderModelNames+fileType);
		if(buf!=null){
			defaultZip.fileMap.put(ManufacturerName+"/"+renderModelNames+fileType,buf);
		}
		
		fileType = ".obj";
		buf = read(context,"rendermodels/"+renderModelNames+"/"+renderModelNames+fileType);
		if(buf!=null){
			defaultZip.fileMap.put(ManufacturerName+"/"+renderModelNames+fileType,buf);
		}
		
		fileType = ".png";
		buf = read(context,"rendermodels/"+renderModelNames+"/"+renderModelNames+fileType);
		if(buf!=null){
			defaultZip.fileMap.put(ManufacturerName+"/"+renderModelNames+fileType,buf);
		}
		
		defaultZip.readme = "I am client testing render model file for Default";
		return defaultZip;
	}
	
    private HashMap<String,byte[]> parser(InputStream inputStream){
    	Log.d(TAG,"ZipFileUtils::parser() Begin");

    	if (inputStream==null)
        {
            Log.d(TAG,"ZipFileUtils::parser() End");
            return null;
        }
    	HashMap<String,byte[]> dataMap = new HashMap<String,byte[]>();
    	byte[] data;
    	String fileName;
    	int fsize=0;
    	int fcompSize=0;
    	int fTotalSize=0;
    	int fntotalcompSize=0;
    	int fntotalSize=0;
    	byte[] dataNotCompress = null;
    	
    	long  bt;
    	// Milliseconds allowed for the whole parse, measured from bt; it is not reset per entry.
    	int  seconds = 5000; //5sec
		try{
			ZipInputStream zipinputstream = new ZipInputStream(inputStream);
			ZipEntry zipentry;
			fntotalcompSize=0;
	    	fntotalSize = 0;
	    	dataNotCompress = new byte[1024];
	    	// Start time in milliseconds, taken once before the first entry.
	    	bt =System.nanoTime()/1000000;
	    	Log.d(TAG,"ZipFileUtils::parser() loading");
	    	while((zipentry = zipinputstream.getNextEntry())!= null){
	    		if(zipentry.isDirectory()){
	    			// directories carry no data
	    		}else{
	    			
	    			if(zipentry.getName().equals("Readme.txt")){
	    				byte buff[] = new byte[1024];
	    				int len = 0;
	    				long endt =0,timeMs=0;
	    				ByteArrayOutputStream text = new ByteArrayOutputStream();
	    				while( (len = zipinputstream.read(buff)) > 0){
	    					text.write(buff, 0, len);
	    					//check
	    					endt =System.nanoTime()/1000000;
	    					timeMs = endt-bt;
	    					// Checked after every chunk, so one large entry cannot hold the parse
	    					// past the limit.
	    					if(timeMs>seconds){
	    						Log.e(TAG,"ZipFileUtils::parser() loading timeout!");
	    						zipinputstream.closeEntry();
	    						return null;
	    					}
	    				}
	    				// The chunks are gathered, so readme keeps the whole text.
	    				if (text.size() > 0) {
	    					readme = text.toString();
	    				}
	    				// Its text is kept in readme; the entry is fully read, so it is not a file.
	    				continue;
	    			}
	    			
	    			//first get entry info
	    			fileName = zipentry.getName();
	    			// getSize and getCompressedSize give -1 when the header does not hold them;
	    			// these values feed only the totals in the log line.
	    			fsize = (int) (zipentry.getSize());
	    	    	fcompSize = (int) (zipentry.getCompressedSize());
	    	    	//only open valid file
	    	    	if(fileName.contains("../") || fileName.contains("./")){
	    	    		Log.w(TAG,"ZipFileUtils::parser() : File["+fileName+"] in ZIP file is illegal.");
	    	    		continue;
	    	    	}
	    			ByteArrayOutputStream boutputstream = new ByteArrayOutputStream();
	    			int readSize;
	    			// The 1024-byte buffer is shared by all entries; read returns -1 at the end of
	    			// the current entry, not of the archive.
	    			while((readSize=zipinputstream.read(dataNotCompress,0, dataNotCompress.length))!= -1){
	    				boutputstream.write(dataNotCompress, 0, readSize);
	    				//check time for init 5sec
	    				long endt =System.nanoTime()/1000000;
	    				long timeMs = endt-bt;
	    				if(timeMs>seconds){
	    					Log.e(TAG,"ZipFileUtils::parser() loading timeout!");
	    					zipinputstream.closeEntry();
	    					return null;
	    				}
	    			}
	    			data = boutputstream.toByteArray();
	    			
	    			if(data==null){
	    				Log.d(TAG,"Load compFile ["+ fileName +"] failure"); 
	    			}else{
	    				// If two entries share a name, the later one replaces the earlier.
	    				dataMap.put(fileName, data);
		    			fntotalcompSize +=fcompSize;
		    			fntotalSize +=fsize;
		    			fTotalSize +=data.length;
	    			}
	    			zipinputstream.closeEntry();
	    		}		    		
	    		// Also runs after directories and skipped entries, so the limit holds even when no
	    		// data is read.
	    		long endt =System.nanoTime()/1000000;
				long timeMs = endt-bt;
				if(timeMs>seconds){
					Log.e(TAG,"ZipFileUtils::parser() loading timeout!");
					zipinputstream.closeEntry();
					return null;
				}
	    	}
	    	Log.i(TAG,"Compress Data Info : FS = " + fntotalSize + " CPS = "+ fntotalcompSize + " RS = " + fTotalSize);
	    	
			
		}catch(IOException e){
			Log.d(TAG,"ZipFileUtils::parser() e = " + e);
			return null;
		}
		Log.d(TAG,"ZipFileUtils::parser() End");
		return dataMap;
		
    }
    
}
