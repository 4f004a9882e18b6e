package com.quarilix.jquick.example;

import com.google.protobuf.Empty;
import com.google.protobuf.Message;
import com.google.protobuf.StringValue;
import com.quarilix.jquick.Container;
import com.quarilix.jquick.FileCommandStorage;
import com.quarilix.jquick.JavascriptModel;
import com.quarilix.jquick.ModuleResolver;
import com.quarilix.jquick.TaggedMessageCodec;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * The library's example: keeps notes in a log file, given as the first argument, and adds each
 * further argument as a note. Run with the README's command.
 */
public class NotesExample {
  public static final int NOTE_TAG = 1;
  public static final int LIST_TAG = 2;

  /**
   * Reads name + ".js" from the classpath.
   */
  public static final ModuleResolver RESOURCE_RESOLVER = new ModuleResolver() {
    @Override
    public String resolve(String name) {
      Scanner scanner = new Scanner(NotesExample.class.getResourceAsStream("/" + name + ".js"), "UTF-8");
      try {
        return scanner.useDelimiter("\\A").next();
      } finally {
        scanner.close();
      }
    }
  };

  /**
   * One codec for commands and queries: notes are StringValue, the list query is Empty.
   */
  public static TaggedMessageCodec codec() {
    Map<Integer, Class<?>> messageClassByTag = new HashMap<>();
    messageClassByTag.put(NOTE_TAG, StringValue.class);
    messageClassByTag.put(LIST_TAG, Empty.class);
    return new TaggedMessageCodec(messageClassByTag);
  }

  public static void main(String[] args) throws InterruptedException {
    TaggedMessageCodec codec = codec();
    JavascriptModel model = new JavascriptModel(RESOURCE_RESOLVER.resolve("notes"), RESOURCE_RESOLVER, -1, null);
    Container container = new Container(model, codec, codec, new FileCommandStorage(new File(args[0])));

    for (int i = 1; i < args.length; i++) {
      container.command(StringValue.of(args[i])).waitSafely();
    }

    Promise<Void, Throwable, Void> update = container.update();
    update.fail(new FailCallback<Throwable>() {
      @Override
      public void onFail(Throwable result) {
        System.out.println("update failed: " + result);
      }
    }).waitSafely();
    if (update.isRejected()) {
      // The Container's threads are not daemons, so the process is ended here.
      System.exit(1);
    }

    container.query(Empty.getDefaultInstance(), StringValue.class).done(new DoneCallback<Message>() {
      @Override
      public void onDone(Message result) {
        System.out.println(((StringValue) result).getValue());
      }
    }).waitSafely();
    System.out.println(model);
    System.exit(0);
  }
}
