/*
 * Frames protobuf messages as a varint tag followed by the message bytes, and restores them from
 * such frames. The constructor builds a class-to-tag map from the given tag-to-class map, so the
 * two lookups share one registry. Packing finds the tag by the message's runtime class. Unpacking
 * reads the tag, finds the class, and reflectively calls its static newBuilder to parse the
 * remaining bytes. Failures print a stack trace and yield null.
 */
package com.quarilix.jquick;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class TaggedMessageCodec implements MessageCodec {

    private Map<Integer, Class<?>> mMessageClassByTagMap = new HashMap<>();
    private Map<Class<?>, Integer> mMessageTagByClassMap = new HashMap<>();

    public TaggedMessageCodec(Map<Integer, Class<?>> messageClassByTagMap) {
        mMessageClassByTagMap = messageClassByTagMap;
        // If two tags map to the same class, the entry iterated last decides which tag pack
        // writes.
        for (Map.Entry<Integer, Class<?>> entry : messageClassByTagMap.entrySet()) {
            mMessageTagByClassMap.put(entry.getValue(), entry.getKey());
        }
    }

    @Override
    public byte[] pack(Message message) {
        byte [] packed = null;
        // The message's class must be registered; otherwise unboxing the null lookup throws
        // NullPointerException.
        int tag = mMessageTagByClassMap.get(message.getClass());
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        CodedOutputStream codedOutputStream = CodedOutputStream.newInstance(byteArrayOutputStream);
        try {
            // The tag is written as a varint, so tag 5 becomes the single leading byte 0x05.
            codedOutputStream.writeInt32NoTag(tag);
            message.writeTo(codedOutputStream);
            codedOutputStream.flush();
            packed = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return packed;
    }

    @Override
    public Message unpack(byte[] data) {
        CodedInputStream codedInputStream = CodedInputStream.newInstance(data);

        try {
            // Reads the same varint that pack wrote before the message fields.
            int tag = codedInputStream.readInt32();
            Class<?> messageClass = mMessageClassByTagMap.get(tag);
            if (messageClass == null) {
                return null;
            }
            try {
                Method method = messageClass.getMethod("newBuilder");
                // The invoke target is ignored for a static method, so passing the class is
                // harmless.
                Message.Builder builder = (Message.Builder) method.invoke(messageClass);

                // Parses all bytes left after the tag.
                return builder.mergeFrom(codedInputStream).build();
            }
            catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }
}
