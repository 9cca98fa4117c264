/*
 * Answers every java.net authentication request with the username and password given to the
 * constructor, building a new char array from the password each time.
 */
package unnamed;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public final class CredentialsAuthenticator extends Authenticator {

	private String username;
	private String password;

	public CredentialsAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected final PasswordAuthentication getPasswordAuthentication()
	{
		return new PasswordAuthentication(this.username, this.password.toCharArray());
	}

}
