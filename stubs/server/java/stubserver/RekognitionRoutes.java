package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Stand-in for Amazon Rekognition's CompareFaces (the cloud service the app reaches through the AWS SDK), at
 * /rekognition: its JSON protocol (X-Amz-Target RekognitionService.CompareFaces, images as base64 "Bytes"),
 * signatures not checked. It finds no faces: it takes each whole picture as the face and rates the similarity
 * from the two pictures' pixels (both shrunk to 16x16 grey), 100 for the same picture; at or above the request's
 * SimilarityThreshold (default 80) the face is in FaceMatches, else in UnmatchedFaces.
 */
final class RekognitionRoutes {

    private static final int SIDE = 16;

    private RekognitionRoutes() {
    }

    static void register(StubServer s) {
        s.routePrefix("/rekognition", req -> {
            String target = req.exchange.getRequestHeaders().getFirst("X-Amz-Target");
            JsonObject reply;
            int code = 200;
            try {
                if (!"RekognitionService.CompareFaces".equals(target)) throw new IllegalStateException("UnknownOperationException");
                JsonObject body = JsonParser.parseString(new String(req.body, StandardCharsets.UTF_8)).getAsJsonObject();
                float similarity = similarity(grey(body, "SourceImage"), grey(body, "TargetImage"));
                float threshold = body.has("SimilarityThreshold") ? body.get("SimilarityThreshold").getAsFloat() : 80f;
                JsonObject face = new JsonObject();
                JsonObject box = new JsonObject();
                box.addProperty("Width", 1f);
                box.addProperty("Height", 1f);
                box.addProperty("Left", 0f);
                box.addProperty("Top", 0f);
                face.add("BoundingBox", box);
                face.addProperty("Confidence", 99f);
                reply = new JsonObject();
                reply.add("SourceImageFace", face.deepCopy());
                JsonArray matches = new JsonArray();
                JsonArray unmatched = new JsonArray();
                if (similarity >= threshold) {
                    JsonObject match = new JsonObject();
                    match.addProperty("Similarity", similarity);
                    match.add("Face", face);
                    matches.add(match);
                } else {
                    unmatched.add(face);
                }
                reply.add("FaceMatches", matches);
                reply.add("UnmatchedFaces", unmatched);
            } catch (Exception e) {
                code = 400;
                reply = new JsonObject();
                reply.addProperty("__type", e.getMessage() == null ? "InvalidParameterException" : e.getMessage());
                reply.addProperty("message", "The request could not be served: " + e.getMessage());
            }
            StubServer.send(req.exchange, code, "application/x-amz-json-1.1", reply.toString().getBytes(StandardCharsets.UTF_8));
            return StubServer.RAW_SENT;
        });
    }

    /** The image's pixels shrunk to SIDE x SIDE grey levels (0-255). */
    private static int[] grey(JsonObject body, String key) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(body.getAsJsonObject(key).get("Bytes").getAsString());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) throw new IllegalStateException("InvalidImageFormatException");
        int[] out = new int[SIDE * SIDE];
        for (int y = 0; y < SIDE; y++) {
            for (int x = 0; x < SIDE; x++) {
                int rgb = image.getRGB(x * image.getWidth() / SIDE, y * image.getHeight() / SIDE);
                out[y * SIDE + x] = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
            }
        }
        return out;
    }

    /** 100 less the mean grey difference as a percentage. */
    private static float similarity(int[] a, int[] b) {
        long difference = 0;
        for (int i = 0; i < a.length; i++) difference += Math.abs(a[i] - b[i]);
        return 100f - 100f * difference / (255f * a.length);
    }
}
