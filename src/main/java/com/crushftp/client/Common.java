package com.crushftp.client;

import org.jdom.input.SAXBuilder;

/**
 * Written here in its plainest form: the larger program's own utility class, with only the
 * member that this library calls.
 */
public class Common{
	public static SAXBuilder getSaxBuilder(){
		return new SAXBuilder();
	}
}
