/*
 * Encodes and decodes the values, calls and reply envelopes of a binary method channel, with
 * writeValue and readValue as the recursive core that every other method calls. Encoding builds
 * into a fresh ByteArrayOutputStream and wraps the bytes, while decoding reads from the caller's
 * ByteBuffer and advances its position. decodeMethodCall and decodeEnvelope first switch that
 * buffer to little-endian and reject bytes left over at the end. Double alignment counts from the
 * start of the output and of the buffer, so a message decodes only from a buffer whose position
 * zero is where encoding began.
 */
package app.messaging;

import app.channel.ChannelResult;
import app.panel.PanelClient;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The standard binary method codec. A value is a type byte followed by its data, little-endian:
 * 0 null, 1 true, 2 false, 3 int (4 bytes), 4 long (8 bytes), 6 double (8 bytes, aligned to 8),
 * 7 String (size, UTF-8), 8 byte[] (size, bytes), 12 List (size, values) and 13 Map (size, then
 * key and value pairs). A size below 254 takes one byte; 254 is followed by a 2-byte size and 255
 * by a 4-byte size. A call is the method name followed by the arguments. An envelope is 0 and the
 * result, or 1 and the error's code, message and details.
 */
public final class StandardMethods implements MethodCodec {
    /**
     * Holds no state, so the one shared instance serves every channel.
     */
    public static final StandardMethods INSTANCE = new StandardMethods();

    /**
     * Writes the method name before the arguments, the order in which decodeMethodCall reads them
     * back.
     */
    public ByteBuffer encodeMethodCall(PanelClient call) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeValue(out, call.primary);
        writeValue(out, call.secondary);
        return ByteBuffer.wrap(out.toByteArray());
    }

    @Override
    public PanelClient decodeMethodCall(ByteBuffer message) {
        // Changes the byte order of the caller's buffer itself, since readValue needs
        // little-endian.
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object method = readValue(message);
        Object arguments = readValue(message);
        // A call must consume the buffer exactly; for example, one extra byte after the arguments
        // makes it corrupted.
        if (!(method instanceof String) || message.hasRemaining()) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        // PanelClient takes the arguments first and the method second.
        return new PanelClient(arguments, (String) method);
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        writeValue(out, result);
        return ByteBuffer.wrap(out.toByteArray());
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        writeValue(out, code);
        writeValue(out, message);
        writeValue(out, details);
        return ByteBuffer.wrap(out.toByteArray());
    }

    /** Hands an envelope to result: success, error, or notImplemented when there is none. */
    public void decodeEnvelope(ByteBuffer envelope, ChannelResult result) {
        // A null envelope carries no answer and is passed on as notImplemented rather than
        // decoded.
        if (envelope == null) {
            result.notImplemented();
            return;
        }
        envelope.order(ByteOrder.LITTLE_ENDIAN);
        byte flag = envelope.get();
        if (flag == 0) {
            Object value = readValue(envelope);
            if (!envelope.hasRemaining()) {
                result.success(value);
                return;
            }
        } else if (flag == 1) {
            Object code = readValue(envelope);
            Object message = readValue(envelope);
            Object details = readValue(envelope);
            if (code instanceof String && (message == null || message instanceof String) && !envelope.hasRemaining()) {
                result.error((String) code, (String) message, details);
                return;
            }
        }
        // Reached for a flag other than 0 or 1, for trailing bytes, or for error fields of the
        // wrong type.
        throw new IllegalArgumentException("Envelope corrupted");
    }

    public static void writeValue(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            out.write(0);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? 1 : 2);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.write(3);
            writeLittleEndian(out, ((Number) value).intValue(), 4);
        } else if (value instanceof Long) {
            out.write(4);
            writeLittleEndian(out, (Long) value, 8);
        } else if (value instanceof Double || value instanceof Float) {
            out.write(6);
            // Pads with zeros so the 8 data bytes start at a multiple of 8: with 5 bytes already
            // written, the type byte makes 6 and two zeros make 8.
            while (out.size() % 8 != 0) {
                out.write(0);
            }
            writeLittleEndian(out, Double.doubleToLongBits(((Number) value).doubleValue()), 8);
        } else if (value instanceof String) {
            out.write(7);
            // The size counts UTF-8 bytes, not characters.
            writeBytes(out, ((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            out.write(8);
            writeBytes(out, (byte[]) value);
        } else if (value instanceof List) {
            out.write(12);
            writeSize(out, ((List<?>) value).size());
            for (Object item : (List<?>) value) {
                writeValue(out, item);
            }
        } else if (value instanceof Map) {
            out.write(13);
            writeSize(out, ((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else {
            // An unsupported value anywhere inside a list or map aborts the whole encoding.
            throw new IllegalArgumentException("Unsupported value: " + value + " of type " + value.getClass());
        }
    }

    /** The buffer must be little-endian. */
    public static Object readValue(ByteBuffer buffer) {
        byte type = buffer.get();
        switch (type) {
            case 0:
                return null;
            case 1:
                return Boolean.TRUE;
            case 2:
                return Boolean.FALSE;
            case 3:
                return buffer.getInt();
            case 4:
                return buffer.getLong();
            case 6:
                // Skips the writer's padding: from position 6 it moves 8 − 6 % 8 = 2 bytes, to
                // position 8.
                if (buffer.position() % 8 != 0) {
                    buffer.position(buffer.position() + 8 - buffer.position() % 8);
                }
                return buffer.getDouble();
            case 7:
                return new String(readBytes(buffer), StandardCharsets.UTF_8);
            case 8:
                return readBytes(buffer);
            case 12:
                {
                    int size = readSize(buffer);
                    ArrayList list = new ArrayList<>(size);
                    for (int index = 0; index < size; index++) {
                        list.add(readValue(buffer));
                    }
                    return list;
                }
            case 13:
                {
                    int size = readSize(buffer);
                    // A repeated key keeps its last value, and entry order is not kept.
                    HashMap map = new HashMap<>();
                    for (int index = 0; index < size; index++) {
                        Object key = readValue(buffer);
                        map.put(key, readValue(buffer));
                    }
                    return map;
                }
            default:
                // Type bytes the writer never emits, such as 5, end up here.
                throw new IllegalArgumentException("Message corrupted");
        }
    }

    private static void writeLittleEndian(ByteArrayOutputStream out, long value, int length) {
        for (int index = 0; index < length; index++) {
            // Emits the low byte first; write keeps only the low 8 bits of each int.
            out.write((int) (value >>> (8 * index)));
        }
    }

    private static void writeSize(ByteArrayOutputStream out, int size) {
        // For example, 253 takes one byte, 300 becomes 254 then 0x2C 0x01, and 70000 becomes 255
        // then four bytes.
        if (size < 254) {
            out.write(size);
        } else if (size <= 0xffff) {
            out.write(254);
            writeLittleEndian(out, size, 2);
        } else {
            out.write(255);
            writeLittleEndian(out, size, 4);
        }
    }

    private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
        writeSize(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static int readSize(ByteBuffer buffer) {
        // Masking keeps the marker bytes 254 and 255 from reading as negative.
        int size = buffer.get() & 0xff;
        if (size < 254) {
            return size;
        }
        // getChar reads the 2-byte size as unsigned, matching sizes up to 0xffff.
        return size == 254 ? buffer.getChar() : buffer.getInt();
    }

    private static byte[] readBytes(ByteBuffer buffer) {
        byte[] bytes = new byte[readSize(buffer)];
        // Throws BufferUnderflowException when fewer bytes remain than the size claims.
        buffer.get(bytes);
        return bytes;
    }
}
