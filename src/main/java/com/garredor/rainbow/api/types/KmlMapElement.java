/*
 * Finds and reads the KML document for a map element whose URL is kept in the description field.
 * The file comes from getRemoteFile("description"). When the URL ends in .kmz, the archive is
 * unzipped once into a cache folder and its doc.kml is used instead. Paths to resources inside the
 * archive are resolved against that same folder, and any path that leads outside it is rejected.
 */
package com.garredor.rainbow.api.types;

import com.garredor.rainbow.api.tools.FileTools;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class KmlMapElement extends UrlBasedElement {

	public KmlMapElement() {
		super();
	}

	public KmlMapElement(JSONObject data) {
		super(data);
	}

	public KmlMapElement(int objectId) {
		super(objectId);
	}

	public File getKmlFile() {
		String url = getUrl().toLowerCase();
		File kmlXmlFile = this.getRemoteFile("description");

		// The lowercase URL lets ".KMZ" match too. Extraction happens only while the cache folder
		// is absent, so later calls reuse it.
		if (kmlXmlFile != null && kmlXmlFile.exists() && url.endsWith(".kmz")) {
			// this means that we were provided with a kmz file and that it was retrieved
			// on disk (or was already on disk).
			File extractedKmzFolder = new File(getCachePathForExtractedFileWithUrl(getUrl()));

			if (extractedKmzFolder.exists() == false) { // not yet
				// extracted
				FileTools.unZipFile(kmlXmlFile, extractedKmzFolder);
			}

			// The returned File may not exist; getKmlFilePath and getKmlData check exists() before
			// using it.
			kmlXmlFile = new File(extractedKmzFolder, "doc.kml");
		}

		return kmlXmlFile;
	}

	public String getKmlFilePath() {
		File kmlFile = getKmlFile();

		if (kmlFile != null && kmlFile.exists()) {
			return kmlFile.getPath();
		}

		return null;
	}

	public String getKmlData() {
		String kmlFileData = null;

		File kmlXmlFile = getKmlFile();

		// A read failure is printed and yields null, the same result as a missing file.
		if (kmlXmlFile != null && kmlXmlFile.exists()) {
			try {
				kmlFileData = FileTools.readTextFile(kmlXmlFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return kmlFileData;
	}

	public String getFilePathForKmzResource(String kmzResourcePath) {
		String url = getUrl();

		File foundFile = null;
		// This method never unzips anything, so it returns null until getKmlFile has created the
		// extraction folder.
		if (url.toLowerCase().endsWith(".kmz")) {
			File extractedKmzFolder = new File(getCachePathForExtractedFileWithUrl(url));
			if (extractedKmzFolder.exists() == true) {
				File candidateFile = new File(extractedKmzFolder, kmzResourcePath);
				// Rejects paths such as "../x" whose canonical form resolves outside the
				// extraction folder.
				if (isInsideFolder(extractedKmzFolder, candidateFile)) {
					foundFile = candidateFile;
				}
			}
		}

		if (foundFile != null && foundFile.exists()) {
			return foundFile.getPath();
		}

		return null;
	}

	private static boolean isInsideFolder(File folder, File file) {
		try {
			// The trailing separator stops a sibling folder such as "cacheX" from matching "cache"
			// as a prefix.
			String folderPath = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}

}
