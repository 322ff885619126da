// Stand-in for the OpenSubtitles XML-RPC server (the real one can't be had here): LogIn, SearchSubtitles and
// SuggestMovie over the subtitle files "<title>.<lang3>.<ext>" of a folder, and each result's zip at
// /download/<its file name, URL-encoded>.
package opensubtitles.server;

import fi.iki.elonen.NanoHTTPD;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Usage: java opensubtitles.server.OpenSubtitlesServer port folder user:password... (prints its XML-RPC URL). */
public class OpenSubtitlesServer extends NanoHTTPD {
    private static final Pattern FILE = Pattern.compile("(.+)\\.([a-z]{3})\\.(srt|vtt|ass|ssa|sub)", Pattern.CASE_INSENSITIVE);
    private static final Pattern YEAR = Pattern.compile("\\s*\\((\\d{4})\\)");
    private final String host;
    private final File folder;
    private final Map<String, String> users = new HashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final XmlRpcStreamServer xmlRpc = new XmlRpcStreamServer() { };

    /** Port 0 takes a free port; start() and stop() are NanoHTTPD's. */
    public OpenSubtitlesServer(String host, int port, File folder, String... users) {
        super(host, port);
        this.host = host;
        this.folder = folder;
        for (String user : users) {
            String[] pair = user.split(":", 2);
            this.users.put(pair[0], pair[1]);
        }
        xmlRpc.setHandlerMapping(method -> {
            if (!Arrays.asList("LogIn", "SearchSubtitles", "SuggestMovie").contains(method)) {
                throw new XmlRpcNoSuchHandlerException("No method " + method);
            }
            return request -> answer(method, request);
        });
    }

    public static void main(String[] args) throws IOException {
        OpenSubtitlesServer server = new OpenSubtitlesServer("127.0.0.1", Integer.parseInt(args[0]),
                new File(args[1]), Arrays.copyOfRange(args, 2, args.length));
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println(server.url());
    }

    public String url() {
        return "http://" + host + ":" + getListeningPort() + "/xml-rpc";
    }

    private Map<String, Object> answer(String method, XmlRpcRequest request) {
        Map<String, Object> answer = new HashMap<>();
        if (method.equals("LogIn")) {
            // Only listed users log in here; the OpenSubtitles API also grants a token for an
            // empty user name and password, as an anonymous login.
            boolean known = request.getParameter(1).equals(users.get(request.getParameter(0)));
            answer.put("status", known ? "200 OK" : "401 Unauthorized");
            if (known) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                answer.put("token", token);
            }
            return answer;
        }
        if (!tokens.contains(request.getParameter(0))) {
            answer.put("status", "401 Unauthorized");
            return answer;
        }
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        for (File file : files()) {
            Matcher name = FILE.matcher(file.getName());
            name.matches();
            String title = name.group(1);
            if (method.equals("SuggestMovie")) {
                Matcher year = YEAR.matcher(title);
                if (title.toLowerCase().contains(((String) request.getParameter(1)).toLowerCase())) {
                    rows.put(title, Map.of("MovieYear", year.find() ? year.group(1) : "", "MovieName", year.replaceAll("")));
                }
            } else if (matches((Object[]) request.getParameter(1), title, name.group(2))) {
                rows.put(file.getName(), Map.of("SubFileName", file.getName(),
                        "SubFormat", name.group(3).toLowerCase(), "SubLanguageID", name.group(2), "MovieName", title,
                        "ZipDownloadLink", "http://" + host + ":" + getListeningPort() + "/download/"
                                + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8)));
            }
        }
        answer.put("status", "200 OK");
        answer.put("data", rows.isEmpty() ? Boolean.FALSE : rows.values().toArray());
        return answer;
    }

    /** A query matches when its language (if given) is the file's and every word of it is in the title. */
    private static boolean matches(Object[] queries, String title, String language) {
        for (Object item : queries) {
            Map<?, ?> query = (Map<?, ?>) item;
            Object wanted = query.get("sublanguageid");
            // The value is compared as one language code here, while the OpenSubtitles API also
            // takes a comma-separated list such as "eng,fre".
            boolean match = wanted == null || language.equalsIgnoreCase((String) wanted);
            // Only the query text is used, while the OpenSubtitles API also searches by moviehash,
            // moviebytesize and imdbid. A query with none of that text gives the single word "",
            // which every title contains, so such a query matches every file in its language here.
            for (String word : Objects.toString(query.get("query"), "").toLowerCase().split("\\s+")) {
                match &= title.toLowerCase().contains(word);
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    private List<File> files() {
        List<File> files = new ArrayList<>();
        for (File file : folder.listFiles()) {
            if (file.isFile() && FILE.matcher(file.getName()).matches()) {
                files.add(file);
            }
        }
        files.sort(null);
        return files;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (session.getMethod() == Method.GET && session.getUri().startsWith("/download/")) {
                // getUri() comes URL-decoded; only a file of the listing is served, so no name escapes the folder.
                File file = new File(folder, session.getUri().substring("/download/".length()));
                if (!files().contains(file)) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
                }
                try (ZipOutputStream zip = new ZipOutputStream(out)) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    Files.copy(file.toPath(), zip);
                }
                return newFixedLengthResponse(Response.Status.OK, "application/zip", new ByteArrayInputStream(out.toByteArray()), out.size());
            }
            if (session.getMethod() == Method.POST) {
                byte[] body = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
                new DataInputStream(session.getInputStream()).readFully(body);
                xmlRpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
                    public InputStream newInputStream() {
                        return new ByteArrayInputStream(body);
                    }

                    public OutputStream newOutputStream() {
                        return out;
                    }

                    public void close() {
                    }
                });
                return newFixedLengthResponse(Response.Status.OK, "text/xml", new ByteArrayInputStream(out.toByteArray()), out.size());
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        } catch (NumberFormatException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        } catch (IOException | XmlRpcException | RuntimeException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }
}
