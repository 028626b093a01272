/*
 * Logs a RuntimeException as an error through log4j and whatever appenders the configuration
 * attaches.
 */
package com.cysalia.log;

import org.apache.log4j.Logger;

public class App {
	private static Logger logger = Logger.getLogger(App.class);
    public static void main( String[] args )
    {
    	RuntimeException ae = new RuntimeException(" primary key must be unique! ");
		logger.error(ae);
    }
}
