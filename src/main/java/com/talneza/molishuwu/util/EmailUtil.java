package com.talneza.molishuwu.util;

public class EmailUtil {

	public boolean isEmail(String email) {
		// The domain needs a dot, so user@localhost is rejected.
		return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}
}
