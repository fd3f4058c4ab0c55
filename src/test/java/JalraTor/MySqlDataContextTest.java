package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class MySqlDataContextTest {

	@Test
	void connectionStringKeepsReservedCharactersInCredentials() throws Exception {
		HashMap<String, String> attrs = new HashMap<>();
		attrs.put("server", "db1");
		attrs.put("port", "3306");
		attrs.put("database", "shop");
		attrs.put("user", "a&b");
		attrs.put("password", "p+q#s r");
		assertEquals("jdbc:mysql://db1:3306/shop?user=a%26b&password=p%2Bq%23s%20r",
				new MySqlDataContext(null).buildConnectionString(attrs));
	}
}
