package com.evdadex;

import org.junit.Test;

/** The README's start: the stand-in server, then the app from its launcher; prints the screen it reaches. */
public class StartApp extends AppTest {

	@Test
	public void start() {
		System.out.println(screenText(launch()));
	}
}
