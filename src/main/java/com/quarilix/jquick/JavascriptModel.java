/*
 * Runs a model written in JavaScript under Rhino. The constructor evaluates the source, whose
 * result must be an object holding a ModelFactory function, and keeps the object that factory
 * returns. query(), command() and toString() call the query, command and description functions
 * found on that object's prototype. Scripts load dependencies through define and require, which
 * fetch source from the ModuleResolver once per name and cache the result, while two built-in
 * module names hand scripts the protobuf reader and writer classes below. One Context and one
 * scope, created at construction, serve every call.
 */
package com.quarilix.jquick;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaArray;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class JavascriptModel implements Model {
  /**
   * Entered on the constructing thread by enterContext and used for every later script call.
   */
  private final Context mContext;
  private final Scriptable mScope;
  private final NativeObject mInstance;

  /**
   * Module values by name; filled before the model source runs, so the built-ins are found without
   * the resolver.
   */
  private Map<String, Object> mModulesByName = new HashMap<>();
  private final ModuleResolver mModuleResolver;

  public JavascriptModel(String source, ModuleResolver moduleResolver, int optimizationLevel, Map<Integer, Boolean> featureSet) {
    mModuleResolver = moduleResolver;

    mContext = new JavascriptContextFactory(optimizationLevel, featureSet).enterContext();
    mScope = mContext.initStandardObjects();
    // Gives scripts console.log, which prints to standard output.
    Object jsConsole = Context.javaToJS(new Console(), mScope);
    ScriptableObject.putProperty(mScope, "console", jsConsole);

    ScriptableObject.putProperty(mScope, "define", new Define());
    ScriptableObject.putProperty(mScope, "require", new Require());
    mModulesByName.put("protobuf/Reader", new NativeJavaClass(mScope, ProtobufReader.class));
    mModulesByName.put("protobuf/Writer", new NativeJavaClass(mScope, ProtobufWriter.class));

    // The script's completion value must be an object with a ModelFactory property, or the casts
    // here and below throw ClassCastException.
    NativeObject global = (NativeObject)mContext.evaluateString(mScope, source, "JavascriptModel", 1, null);

    Function modelFactory = (Function)global.get("ModelFactory");
    // The factory is called with no arguments and the global object as this.
    mInstance = (NativeObject)modelFactory.call(mContext, mScope, global, ScriptRuntime.emptyArgs);
  }

  @Override
  public byte[] query(byte[] query, long timestamp) {
    // Enter and exit are paired in finally, so a throwing script still leaves the thread's context
    // nesting balanced.
    Context.enter();
    byte[] result = null;
    try {
      // The function is looked up on the instance's prototype, not among the instance's own
      // properties.
      Function queryFunction = (Function)mInstance.getPrototype().get("query", mInstance);
      Object[] functionArgs = {query , timestamp};
      // The script must return a Java byte array wrapped by Rhino; a plain JavaScript array fails
      // the cast.
      NativeJavaArray nativeJavaArray = (NativeJavaArray)queryFunction.call(mContext, mScope, mInstance, functionArgs);
      result = (byte[])nativeJavaArray.unwrap();
    } finally {
      Context.exit();
    }
    return result;
  }

  /**
   * Runs the script's command function for its effect; any exception the script throws propagates
   * to the caller.
   */
  @Override
  public void command(byte[] command, long timestamp) {
    Context.enter();
    try {
      Function commandFunction = (Function)mInstance.getPrototype().get("command", mInstance);
      Object[] functionArgs = {command , timestamp};
      commandFunction.call(mContext, mScope, mInstance, functionArgs);
    } finally {
      Context.exit();
    }
  }

  /**
   * Unlike query and command, this calls the script without entering a Context first.
   */
  @Override
  public String toString() {
    Function descriptionFunction = (Function)mInstance.getPrototype().get("description", mInstance);
    return (String)descriptionFunction.call(mContext, mScope, mInstance, ScriptRuntime.emptyArgs);
  }

  public static class Console {
    public void log(String string) {
      System.out.println(string);
    }
  }

  /**
   * Returns a cached module, or evaluates the resolver's source in the shared scope and caches its
   * completion value, so a module that evaluates without error is run once per name.
   */
  private Object resolveModule(String moduleName) {
    if (mModulesByName.containsKey(moduleName)) {
      return mModulesByName.get(moduleName);
    }
    String moduleJSCode = mModuleResolver.resolve(moduleName);
    Object module = mContext.evaluateString(mScope, moduleJSCode, moduleName, 1, null);
    mModulesByName.put(moduleName, module);
    return module;
  }

  /**
   * define(names, factory) resolves each name in order, calls factory with the modules as
   * arguments and returns its result; any other argument shape yields undefined.
   */
  public class Define extends BaseFunction {
    public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
      if (null != args && 2 == args.length && args[0] instanceof NativeArray && args[1] instanceof Function) {
        NativeArray dependencyNames = (NativeArray) args[0];
        Object[] dependencies = new Object[(int) dependencyNames.getLength()];
        for (int i = 0, iMax = (int) dependencyNames.getLength(); i < iMax; i++) {
          dependencies[i] = resolveModule((String)dependencyNames.get(i));
        }
        Function callback = (Function) args[1];
        return callback.call(context, scope, thisObj, dependencies);
      }
      return Undefined.instance;
    }
  }

  /**
   * require(name, callback) resolves the module, passes it to callback when one is given and
   * returns it; without a string first argument it returns undefined.
   */
  public class Require extends BaseFunction {
    public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
      if (null != args && 0 != args.length && args[0] instanceof CharSequence) {
        String moduleName = args[0].toString();
        Object module = resolveModule(moduleName);
        if (args.length > 1 && args[1] instanceof Function) {
          Object[] functionArgs = {module};
          ((Function)args[1]).call(context, scope, thisObj, functionArgs);
        }
        return module;
      }
      return Undefined.instance;
    }
  }

  /**
   * Sets the optimization level on each context it creates and lets featureSet override any
   * feature by index; a null map or a missing key keeps Rhino's default.
   */
  private static class JavascriptContextFactory extends ContextFactory {
    private final int mOptimizationLevel;
    private final Map<Integer, Boolean> mFeatureSet;

    public JavascriptContextFactory(int optimizationLevel, Map<Integer, Boolean> featureSet) {
      mOptimizationLevel = optimizationLevel;
      mFeatureSet = featureSet;
    }

    @Override
    protected void onContextCreated(Context cx) {
      super.onContextCreated(cx);
      cx.setOptimizationLevel(mOptimizationLevel);
    }

    @Override
    protected boolean hasFeature(Context cx, int featureIndex) {
      if (null != mFeatureSet) {
        Boolean enabled = mFeatureSet.get(featureIndex);
        if (null != enabled) {
          return enabled;
        }
      }
      return super.hasFeature(cx, featureIndex);
    }
  }

  /**
   * Byte writer that grows in memory; capacity only sizes the initial buffer.
   */
  public static class ProtobufWriter {
    private ByteArrayOutputStream mByteOutputStream;
    public static ProtobufWriter withCapacity(int capacity) {
      return new ProtobufWriter(capacity);
    }

    public ProtobufWriter(int capacity) {
      mByteOutputStream = new ByteArrayOutputStream(capacity);
    }

    public byte[] toBuffer() {
      return mByteOutputStream.toByteArray();
    }

    public void writeByte(byte v) {
      mByteOutputStream.write(v);
    }

    /**
     * Base-128 varint with the low group first. For example, 300 is written as 0xAC 0x02. A
     * negative value is taken as unsigned 64 bits, so it takes ten bytes.
     */
    public void writeVarInt(long v) {
      long x;
      for (x = v; 0 != (x & ~127L); x >>>= 7) {
        writeByte((byte)(x & 127 | 128));
      }
      writeByte((byte)x);
    }

    public void writeBool(boolean v) {
      writeByte((byte)(v ? 1 : 0));
    }

    /**
     * IEEE 754 bits written low byte first, always 4 bytes; writeFloat64 does the same with 8.
     */
    public void writeFloat32(float v) {
      int b = Float.floatToIntBits(v);
      writeByte((byte)(b >> 0 & 255));
      writeByte((byte)(b >> 8 & 255));
      writeByte((byte)(b >> 16 & 255));
      writeByte((byte)(b >> 24 & 255));
    }

    public void writeFloat64(double v) {
      long b = Double.doubleToLongBits(v);
      writeByte((byte)(b >> 0 & 255));
      writeByte((byte)(b >> 8 & 255));
      writeByte((byte)(b >> 16 & 255));
      writeByte((byte)(b >> 24 & 255));
      writeByte((byte)(b >> 32 & 255));
      writeByte((byte)(b >> 40 & 255));
      writeByte((byte)(b >> 48 & 255));
      writeByte((byte)(b >> 56 & 255));
    }

    /**
     * UTF-8 bytes after a varint of their count; "é" becomes 0x02 0xC3 0xA9.
     */
    public void writeString(String v) {
      byte[] stringBytes = v.getBytes(Charset.forName("UTF-8"));
      writeVarInt(stringBytes.length);
      mByteOutputStream.write(stringBytes, 0, stringBytes.length);
    }

  }

  /**
   * Reads values laid out as ProtobufWriter writes them from a byte array, up to a limit that
   * pushLimit and popLimit move.
   */
  public static class ProtobufReader {

    private final byte[] mBytes;
    private int mLimit;
    private int mOffset;

    public static ProtobufReader fromBuffer(byte[] bytes) {
      return new ProtobufReader(bytes);
    }

    public ProtobufReader(byte[] bytes) {
      mBytes = bytes;
      mLimit = bytes.length;
    }

    /**
     * At the limit it returns 0 instead of failing, so a varint ends there and fixed-width reads
     * past the end fill with zeros.
     */
    public byte readByte() {
      if (mOffset == mLimit) {
        return 0;
      }
      return mBytes[mOffset++];
    }

    /**
     * Low 7-bit group first; 0xAC 0x02 gives 44 | (2 << 7) = 300.
     */
    public long readVarInt() {
      long v = 0;
      long s = 0;
      byte b;
      do {
        b = readByte();
        v |= (long) (b & 127) << s;
        s += 7;
      } while (0 != (b & 128));
      return v;
    }

    public boolean readBool() {
      return readVarInt() != 0;
    }

    /**
     * Four bytes, low first; the int result holds values of 2^31 and above as negative numbers.
     */
    public int readUInt32() {
      int v = readByte() & 255;
      v |= (readByte() & 255) << 8;
      v |= (readByte() & 255) << 16;
      v |= (readByte() & 255) << 24;
      return v;
    }

    public long readUInt64() {
      long v = (long)readByte() & 255;
      v |= ((long)readByte() & 255) << 8;
      v |= ((long)readByte() & 255) << 16;
      v |= ((long)readByte() & 255) << 24;
      v |= ((long)readByte() & 255) << 32;
      v |= ((long)readByte() & 255) << 40;
      v |= ((long)readByte() & 255) << 48;
      v |= ((long)readByte() & 255) << 56;
      return v;
    }

    public float readFloat32() {
      return Float.intBitsToFloat(readUInt32());
    }

    public double readFloat64() {
      return Double.longBitsToDouble(readUInt64());
    }

    /**
     * Length prefix is in bytes, and each decoded character subtracts the one to four bytes it
     * consumed.
     */
    public String readString() {
      StringBuilder s = new StringBuilder();
      long l = readVarInt();
      while (l > 0) {
        int c = readByte() & 255;
        // The lead byte's high nibble picks the length: 15 means four bytes, 14 three, 9 to 13
        // two, anything lower one. For "é", 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
        int v = c >> 4;
        if (v > 14) {
          c = ((c & 7) << 18) | ((readByte() & 63) << 12) | ((readByte() & 63) << 6) | (readByte() & 63);
          // Outside the basic plane: the high surrogate here, the low one below.
          s.append(Character.highSurrogate(c));
          c = Character.lowSurrogate(c);
          l -= 4;
        } else if (v > 13) {
          c = ((c & 15) << 12) | ((readByte() & 63) << 6) | (readByte() & 63);
          l -= 3;
        } else if (v > 8) {
          c = ((c & 31) << 6) | (readByte() & 63);
          l -= 2;
        } else {
          l -= 1;
        }
        s.append((char)c);
      }
      return s.toString();
    }

    /**
     * limit counts from the current offset; keep the returned limit and hand it to popLimit to
     * restore it.
     */
    public int pushLimit(int limit) {
      int oldLimit = mLimit;
      mLimit = mOffset + limit;
      return oldLimit;
    }

    public void popLimit(int limit) {
      mLimit = limit;
    }
  }
}
