package com.baidu.vivosec.servers;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the encdns TCP server (the real one can't be had here). It speaks the packets of
 * DnsCodec: request [2,0,len32][len16][AES(skey, PSK)][AES({"method":"resolver","params":[hosts]}, skey)],
 * reply [2,0,len32][status 0][len16][AES(skey', PSK)][AES({host:{"ips":[..],"ttl":n,"queryType":t}}, skey')],
 * and answers from a hosts-style zone file ("address name [name ...]"). Unknown hosts are left out.
 *
 * Usage: EncdnsServer PORT ZONE_FILE (listens on 127.0.0.1)
 */
public class EncdnsServer {
    private static final byte[] PSK = "PRE_SHARED_KEY_PLACEHOLDER".getBytes();
    private static final int TTL = 300;

    public static void main(String[] args) throws Exception {
        Map<String, List<String>> zone = readZone(new File(args[1]));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("encdns server on 127.0.0.1:" + server.getLocalPort() + ", " + zone.size() + " names");
            while (true) {
                final Socket socket = server.accept();
                new Thread(() -> serve(socket, zone)).start();
            }
        }
    }

    static Map<String, List<String>> readZone(File file) throws Exception {
        Map<String, List<String>> zone = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file.toPath())) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < f.length; i++) {
                zone.computeIfAbsent(f[i].toLowerCase(), k -> new ArrayList<>()).add(f[0]);
            }
        }
        return zone;
    }

    private static void serve(Socket socket, Map<String, List<String>> zone) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[2];
            in.readFully(head);
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            int keyLen = ((body[0] & 0xff) << 8) | (body[1] & 0xff);
            byte[] skey = aes(Cipher.DECRYPT_MODE, slice(body, 2, keyLen), PSK);
            String request = new String(aes(Cipher.DECRYPT_MODE, slice(body, 2 + keyLen, body.length - 2 - keyLen), skey), "utf-8");

            StringBuilder records = new StringBuilder("{");
            Matcher params = Pattern.compile("\"params\"\\s*:\\s*\\[(.*?)\\]").matcher(request);
            Matcher host = Pattern.compile("\"([^\"]*)\"").matcher(params.find() ? params.group(1) : "");
            while (host.find()) {
                List<String> ips = zone.get(host.group(1).toLowerCase());
                if (ips == null) {
                    continue;
                }
                if (records.length() > 1) {
                    records.append(',');
                }
                records.append('"').append(host.group(1)).append("\":{\"ips\":[");
                for (int i = 0; i < ips.size(); i++) {
                    records.append(i > 0 ? "," : "").append('"').append(ips.get(i)).append('"');
                }
                records.append("],\"ttl\":").append(TTL).append(",\"queryType\":").append(ips.get(0).contains(":") ? 28 : 1).append('}');
            }
            records.append('}');

            byte[] replyKey = new byte[16];
            new SecureRandom().nextBytes(replyKey);
            byte[] encKey = aes(Cipher.ENCRYPT_MODE, replyKey, PSK);
            byte[] payload = aes(Cipher.ENCRYPT_MODE, records.toString().getBytes("utf-8"), replyKey);
            // one write: the client reads the 6-byte header in a single read
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 8192));
            out.write(new byte[]{2, 0});
            out.writeInt(1 + 2 + encKey.length + payload.length);
            out.write(0);
            out.writeShort(encKey.length);
            out.write(encKey);
            out.write(payload);
            out.flush();
            System.out.println("encdns: " + request + " -> " + records);
        } catch (Exception e) {
            System.out.println("encdns: bad request: " + e);
        }
    }

    private static byte[] slice(byte[] b, int from, int len) {
        byte[] out = new byte[len];
        System.arraycopy(b, from, out, 0, len);
        return out;
    }

    // AES/CBC/PKCS5Padding, zero IV, the key cut or zero-padded to 16 bytes (the host stand-in uses it too)
    public static byte[] aes(int mode, byte[] data, byte[] key) throws Exception {
        byte[] k = new byte[16];
        System.arraycopy(key, 0, k, 0, Math.min(16, key.length));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }
}
