/*
 * Parses the upgrade server's JSON into update fields that are read only through getters.
 */
package com.veltavel.e;

import org.json.JSONObject;

public class UpdateInfo {

	private String comment;
	private String name;
	private String listDownload;
	private String version;
	private String downloadUrl;
	private String listVer;
	
	/**
	 * Returns null instead of throwing when comment, name, version, download or list_ver is
	 * missing, or when the text is not valid JSON. list_download is the only optional key.
	 */
	public static UpdateInfo parse(String jsonStr){
		try{
			// Re-decodes the string's ISO-8859-1 bytes as UTF-8 before parsing.
			String json = new String(jsonStr.getBytes("ISO-8859-1"), "UTF-8");
			
			JSONObject obj = new JSONObject(json);
			UpdateInfo info = new UpdateInfo();
			
			if(!obj.has("comment")){
				return null;
			}
			info.comment = obj.getString("comment");
			
			if(!obj.has("name")){
				return null;
			}
			info.name = obj.getString("name");
			
			if(obj.has("list_download")){
				info.listDownload = obj.getString("list_download");
			}
			
			if(obj.has("version")){
				info.version = obj.getString("version");
			}else{
				return null;
			}
			
			if(!obj.has("download")){
				return null;
			}
			info.downloadUrl = obj.getString("download");
			
			if(obj.has("list_ver")){
				info.listVer = obj.getString("list_ver");
			}else{
				return null;
			}
			
			return info;
		}catch(Exception e){
			return null;
		}
	}

	public String getComment() {
		return comment;
	}

	public String getName() {
		return name;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getDownloadUrl() {
		return downloadUrl;
	}

	private UpdateInfo(){}
}
