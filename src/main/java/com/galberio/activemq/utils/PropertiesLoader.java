/*
 * Loads a properties file into memory once, at construction, and serves reads, writes, listing and
 * key enumeration from that copy. setProperty changes only the in-memory copy; nothing here writes
 * it back to the file.
 */
package com.galberio.activemq.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class PropertiesLoader {
	
	private Properties props;
	private String fileName;

	public PropertiesLoader(String fileName) {
		initialize(fileName);
	}
	
	private void initialize(String fileName) {
		this.fileName = fileName;
		
		try {
			props = new Properties();
			File appProps = new File(fileName);
			// A missing or unreadable file only prints a stack trace, leaving props empty, so
			// getProperty then returns null for every key.
			try (FileInputStream in = new FileInputStream(appProps.getAbsoluteFile())) {
				props.load(in);
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String getFileName() {
		return this.fileName;
	}
	
	public String getProperty(String key) {
		return props.getProperty(key);
	}
	
	public void setProperty(String key, String value) {
		props.setProperty(key, value);
	}
	
	public void getPropertiesList() {
		props.list(System.out);
	}
	
	public Enumeration<?> propertyNamesEnumeration() {
		return props.propertyNames();
	}
}
