// Stand-in for the radio.co API, which can't be reached here: an HTTP server on 127.0.0.1 that reads a
// station file (stubs/server/station.json) and serves its config, the status and the history of its
// playlist as played since the server started (and secondsOnAir before that), the stream (silent
// audio) and the images (the solid shapes in stubs/server/images).
package com.calteto.m60e034f36;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StationServer {

    private static final Path IMAGES = Paths.get("stubs/server/images");
    private static final int HISTORY_SIZE = 20;

    private final HttpServer server;
    private final String base;
    private final JSONObject config;
    private final JSONArray playlist;
    private final long secondsOnAir;
    private long startTime;

    public StationServer(String stationFile) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        String text = new String(Files.readAllBytes(Paths.get(stationFile)), StandardCharsets.UTF_8);
        JSONObject station = new JSONObject(text.replace("{server}", base));
        config = station.getJSONObject("config");
        playlist = station.getJSONArray("playlist");
        secondsOnAir = station.getLong("secondsOnAir");
        server.createContext("/config", handler("config"));
        server.createContext("/status", handler("status"));
        server.createContext("/history", handler("history"));
        server.createContext("/stream", handler("stream"));
        server.createContext("/images", handler("images"));
    }

    // Answers from now on, the playlist having played for the station file's secondsOnAir: the requests
    // made since the constructor bound the port wait until then
    public void start() {
        startTime = System.currentTimeMillis() - secondsOnAir * 1000;
        server.start();
    }

    public String getConfigURL() {
        return base + "/config";
    }

    public void stop() {
        server.stop(0);
    }

    private HttpHandler handler(final String path) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    switch (path) {
                        case "config":
                            send(exchange, "application/json", config.toString().getBytes(StandardCharsets.UTF_8));
                            break;
                        case "status":
                            JSONObject status = new JSONObject().put("status", "online").put("current_track", played().get(0));
                            send(exchange, "application/json", status.toString().getBytes(StandardCharsets.UTF_8));
                            break;
                        case "history":
                            JSONArray tracks = played();
                            tracks.remove(0);
                            send(exchange, "application/json", new JSONObject().put("tracks", tracks).toString().getBytes(StandardCharsets.UTF_8));
                            break;
                        case "stream":
                            // Each request gets one second of silent WAV, and then the response
                            // ends. A live station stream instead keeps sending audio while the
                            // connection is open.
                            send(exchange, "audio/wav", silence());
                            break;
                        default:
                            send(exchange, "image/png", Files.readAllBytes(IMAGES.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName())));
                    }
                } catch (Exception e) {
                    exchange.sendResponseHeaders(500, -1);
                    exchange.close();
                }
            }
        };
    }

    // The playlist's tracks played since the start, newest (the one playing now) first
    private JSONArray played() throws Exception {
        long elapsed = (System.currentTimeMillis() - startTime) / 1000;
        JSONArray tracks = new JSONArray();
        long slotStart = 0;
        for (int i = 0; ; i = (i + 1) % playlist.length()) {
            JSONObject entry = playlist.getJSONObject(i);
            JSONObject track = new JSONObject()
                    .put("title", entry.getString("title"))
                    .put("start_time", startTime + slotStart * 1000)
                    .put("artwork_url", entry.getString("artwork"))
                    .put("artwork_url_large", entry.getString("artwork"));
            JSONArray newest = new JSONArray().put(track);
            for (int j = 0; j < tracks.length() && j < HISTORY_SIZE; j++) {
                newest.put(tracks.get(j));
            }
            tracks = newest;
            slotStart += entry.getLong("length");
            if (slotStart > elapsed) {
                return tracks;
            }
        }
    }

    // One second of silent 8 kHz 8-bit mono WAV
    private static byte[] silence() {
        int samples = 8000;
        byte[] wav = new byte[44 + samples];
        String header = "RIFF....WAVEfmt ........................data....";
        for (int i = 0; i < 44; i++) {
            wav[i] = (byte) header.charAt(i);
        }
        putInt(wav, 4, 36 + samples);
        putInt(wav, 16, 16);
        wav[20] = 1;
        wav[22] = 1;
        putInt(wav, 24, 8000);
        putInt(wav, 28, 8000);
        wav[32] = 1;
        wav[34] = 8;
        putInt(wav, 40, samples);
        for (int i = 44; i < wav.length; i++) {
            wav[i] = (byte) 128;
        }
        return wav;
    }

    private static void putInt(byte[] bytes, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
