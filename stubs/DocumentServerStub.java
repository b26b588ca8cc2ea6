import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the document server that GDocsOperatorClass talks to, which cannot be had here. It
 * keeps one account and its documents in memory and serves only the requests the MIDlet sends:
 * sign-in, CSV upload, title search and CSV export.
 *
 * java stubs/DocumentServerStub.java PORT ACCOUNT PASSWORD
 */
public class DocumentServerStub
{
	private final String AccountName;
	private final String AccountPass;
	private final Set<String> Tokens = new HashSet<String>();
	// Documents in upload order: key, title and CSV text
	private final List<String[]> Documents = new ArrayList<String[]>();
	private HttpServer Server;

	public DocumentServerStub(String account_name, String account_pass)
	{
		AccountName = account_name;
		AccountPass = account_pass;
	}

	public static void main(String[] args) throws IOException
	{
		new DocumentServerStub(args[1], args[2]).Start(Integer.parseInt(args[0]));
		System.out.println("Document server stand-in on port " + args[0]);
	}

	public void Start(int port) throws IOException
	{
		Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		Server.createContext("/", exchange -> {
			try
			{
				Handle(exchange);
			}
			finally
			{
				exchange.close();
			}
		});
		Server.start();
	}

	public void Stop()
	{
		Server.stop(0);
	}

	private synchronized void Handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = ParseForm(exchange.getRequestURI().getRawQuery());

		if (exchange.getRequestMethod().equals("POST") && path.equals("/member.profile"))
		{
			SignIn(exchange);
		}
		else if (!IsSignedIn(exchange))
		{
			Send(exchange, 401, "Error=NotAuthorized\n");
		}
		else if (exchange.getRequestMethod().equals("POST") && path.equals("/feeds/default/private/full"))
		{
			String key = "doc" + (Documents.size() + 1);
			String title = URLDecoder.decode(exchange.getRequestHeaders().getFirst("Slug"), "UTF-8");

			Documents.add(new String[] { key, title, new String(ReadBody(exchange), "UTF-8") });
			Send(exchange, 201, "<entry><title>" + title + "</title><gd:resourceId>spreadsheet:" + key + "</gd:resourceId></entry>");
		}
		else if (path.equals("/feeds/default/private/full/-/spreadsheet"))
		{
			// Newest first, as a feed ordered by modification lists them
			StringBuilder feed = new StringBuilder("<feed>");
			for (int i = Documents.size() - 1; i >= 0; i--)
			{
				// The title match here is exact and case-sensitive. The Documents List API instead
				// matches titles as case-insensitive substrings unless title-exact=true is passed.
				if (Documents.get(i)[1].equals(query.get("title")))
				{
					feed.append("<entry><gd:resourceId>spreadsheet:").append(Documents.get(i)[0]).append("</gd:resourceId></entry>");
				}
			}
			Send(exchange, 200, feed.append("</feed>").toString());
		}
		else if (path.equals("/feeds/download/spreadsheets/Export"))
		{
			for (String[] document : Documents)
			{
				// Only key is read, so the uploaded text comes back unchanged whatever
				// exportFormat asks for. The real export converts to the requested format.
				if (document[0].equals(query.get("key")))
				{
					Send(exchange, 200, document[2]);
					return;
				}
			}
			Send(exchange, 404, "Not found\n");
		}
		else
		{
			Send(exchange, 404, "Not found\n");
		}
	}

	private void SignIn(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = ParseForm(new String(ReadBody(exchange), "UTF-8"));

		if (AccountName.equals(form.get("Email")) && AccountPass.equals(form.get("Passwd")))
		{
			String token = UUID.randomUUID().toString();
			Tokens.add(token);
			Send(exchange, 200, "SID=" + token + "\nLSID=" + token + "\nAuth=" + token + "\n");
		}
		else
		{
			// The MIDlet reads the body before the status, to report the text after Error=, and
			// treats every status but 200 as a refusal. MicroEmulator's HttpConnection throws on a
			// status of 400 or more before the body can be read, so the refusal is a 203.
			Send(exchange, 203, "Error=BadAuthentication\n");
		}
	}

	private boolean IsSignedIn(HttpExchange exchange)
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String prefix = "GoogleLogin auth=";

		return authorization != null && authorization.startsWith(prefix) && Tokens.contains(authorization.substring(prefix.length()));
	}

	private static Map<String, String> ParseForm(String text) throws IOException
	{
		Map<String, String> result = new HashMap<String, String>();

		if (text != null)
		{
			for (String pair : text.split("&"))
			{
				int equals_pos = pair.indexOf('=');
				if (equals_pos > 0)
				{
					result.put(URLDecoder.decode(pair.substring(0, equals_pos), "UTF-8"), URLDecoder.decode(pair.substring(equals_pos + 1), "UTF-8"));
				}
			}
		}
		return result;
	}

	private static byte[] ReadBody(HttpExchange exchange) throws IOException
	{
		InputStream stream = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int bytes_read;

		while ((bytes_read = stream.read(buf)) != -1)
		{
			body.write(buf, 0, bytes_read);
		}
		return body.toByteArray();
	}

	private static void Send(HttpExchange exchange, int status, String text) throws IOException
	{
		byte[] bytes = text.getBytes("UTF-8");
		OutputStream stream;

		exchange.sendResponseHeaders(status, bytes.length);
		stream = exchange.getResponseBody();
		stream.write(bytes);
		stream.close();
	}
}
