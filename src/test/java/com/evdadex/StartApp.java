package com.evdadex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.evdadex.model.Response;

import org.junit.Test;

/**
 * The README's start: the stand-in server, then the app from its launcher; prints the screen it reaches.
 * With -Daccount=PHONE:PIN the account's log-in is stored first, as the log-in page stores it.
 */
public class StartApp extends AppTest {

	@Test
	@SuppressWarnings("unchecked")
	public void start() {
		String account = System.getProperty("account");
		if (account != null) {
			Response login = Services.login(account.split(":")[0], account.split(":")[1]);
			System.out.println("log-in: " + login.status + " " + login.getDetails());
			app().saveSession(login.getDetails(), new HashMap<String, Object>((Map<String, Object>) ((List<?>) login.payload).get(5)));
		}
		System.out.println(screenText(launch()));
	}
}
