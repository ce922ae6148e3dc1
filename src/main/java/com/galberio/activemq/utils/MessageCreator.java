package com.galberio.activemq.utils;

/**
 * Collection of static methods for creating ActiveMQ messages.
 *
 */
public class MessageCreator {
	
	/**
	 * Creates and returns a message of size messageSize and size of measurement messageSizeUnit.
	 * @param messageSize
	 * @param messageSizeUnit, currently supports 'b' as byte, 'kB' as kilobyte and 'MB' as megabyte
	 * @return message
	 */
	public static String createMessage(int messageSize, String messageSizeUnit) {
		int multiplier = getMultiplier(messageSizeUnit);
		
		String text = "A";
		StringBuilder message = new StringBuilder();
		// Each character is one byte in ASCII, so 2 with "kB" gives 2048 characters.
		for (int i = 0; i < messageSize * multiplier; ++i) {
			message.append(text);
		}
		return message.toString();
	}
	
	public static String createMessageForAlex() {
		return "Hello from Jordan";
	}
	
	/**
	 * Units are matched ignoring case; anything other than "b" or "kB" gives megabytes. A null
	 * unit throws NullPointerException.
	 */
	private static int getMultiplier(String messageSizeUnit) {
		int multiplier = 0;
		
		if (messageSizeUnit.compareToIgnoreCase("b") == 0) {
			multiplier = 1;
		}
		else if (messageSizeUnit.compareToIgnoreCase("kB") == 0) {
			multiplier = 1024;
		}
		else {
			// default is MB
			multiplier = 1024 * 1024;
		}
		return multiplier;
	}
}
