package cn.seltevel.bakevm.friend;

import android.graphics.Color;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import com.google.gson.Gson;

import cn.seltevel.bakevm.AppTest;
import standin.StandInServer;

/** The other side of a conversation: a user of the stand-in acting through its API and socket. */
public final class Peer {
    public final int guid;
    /**
     * Each peer gets its own random session, registered straight into the server's session table,
     * so calls need no sign-in.
     */
    private final String session = UUID.randomUUID().toString();

    public Peer(int guid) {
        this.guid = guid;
        StandInServer.get().sessions.put(session, guid);
    }

    /** POSTs (or GETs, when json is null) /Domain.svc/{path} as this user; returns the JSON text answered. */
    public String call(String path, String json) {
        try {
            // A connection with no output set sends a GET, which is how a null json becomes a GET.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8071/Domain.svc/" + path).openConnection();
            c.setRequestProperty("session", session);
            if (json != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            // The body is a JSON string literal, and Gson unwraps it to the text inside.
            return new Gson().fromJson(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8), String.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Uploads a small PNG (red, size x size) as this user's file {name}; returns its bytes. */
    public byte[] upload(String name, int size) {
        byte[] png = AppTest.png(Color.RED, size);
        call("Upload/Account/" + guid, "{\"" + name + "\":\"" + Base64.getEncoder().encodeToString(png) + "\"}");
        return png;
    }

    /** This user's push socket, bound; read its lines (each push is one line). */
    public BufferedReader listen() {
        try {
            Socket socket = new Socket("127.0.0.1", 8072);
            // Reads on the returned reader give up after 5 s with a SocketTimeoutException instead
            // of hanging the test.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(("Binding/" + session + " {}").getBytes(StandardCharsets.UTF_8));
            // Waits up to 5 s for the server to record the binding. After that the reader is
            // returned anyway.
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
                if (StandInServer.get().conns.stream().anyMatch(c -> session.equals(c.session))) break;
                Thread.sleep(20);
            }
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
