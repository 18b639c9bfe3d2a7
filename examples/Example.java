import com.sf.xc3.XC_v3;

/**
 * A client and a server from the sample conf: the key exchange, then a message from the command
 * line encoded by the client and decoded by the server.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		String message = args.length > 0 ? args[0] : "hello";

		XC_v3 client = new XC_v3();
		client.setPass("xc3test");
		client.setConf("stubs/conf/xc3.conf");
		client.setMode(1);

		XC_v3 server = new XC_v3();
		server.setPass("xc3test");
		server.setConf("stubs/conf/xc3.conf");
		server.setMode(2);

		String reply = server.keyFinal(client.keyInit(), "example-session", 2);
		client.keyFinal(reply);

		String encoded = client.encode(message);
		System.out.println("encoded: " + encoded);
		System.out.println("decoded: " + server.decode(encoded, false));

		client.close();
		server.close();
	}
}
