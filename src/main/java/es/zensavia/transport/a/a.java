/*
 * Builds a read-only-style wrapper around Apache Commons Configuration: the private constructor
 * layers system properties over a properties file that reloads when it changes, and stores the
 * result as the delegate that receives every Configuration call. It also reads a second file
 * through a decoding stream into a separate Properties object, which is used only by a(String,
 * boolean). The static a() first checks that both files exist, then obtains its instance through a
 * linked call site. Most helper operations are not called directly. Instead they run through
 * method handles that link() resolves lazily and caches, one per index in Linkage.cells, so each
 * index links once and then reuses its call site or its stored error.
 */
package es.zensavia.transport.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.NoSuchPaddingException;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration implementation that forwards all interface methods to a composite of system and
 * file properties and keeps a separate decoded property set for boolean flags.
 */
public class a implements Configuration {

    private static final Logger LOG = LoggerFactory.getLogger(a.class);

    private a() {
        final CompositeConfiguration config;
        final String home;
        final Path configFile;
        final PropertiesConfiguration propertiesConfiguration;
        final long refreshDelay;
        final FileChangedReloadingStrategy reloadingStrategy;
        final byte[] key;
        final es.zensavia.transport.util.a.a loaded;
        final Path keyFile;

        // Only the linking of cell 0 matters here, because the returned encoder is not stored in
        // any field.
        initEncoder();
        // The decoder has to be stored before the key file is opened, because that stream is
        // wrapped with it further down.
        this.decoder = initDecoder();

        config = new CompositeConfiguration();
        // CompositeConfiguration answers a lookup from the first child that holds the key, so
        // adding system properties first lets them override any value from the file added later.
        config.addConfiguration(new SystemConfiguration());

        // System properties.
        home = config.getString(b$b.b(""));

        // Application properties.
        propertiesConfiguration = new PropertiesConfiguration();
        // A location given explicitly in the configuration wins; otherwise the path is built from
        // the home value and two further name parts.
        if (config.containsKey(b$b.b(""))) {
            configFile = toConfigPath(new File(config.getString(b$b.b(""))));
        } else {
            configFile = resolveConfigPath(home, b$b.b(""), b$b.b(""));
        }
        // The chosen path is logged before loading, so a failed load can still be traced to the
        // file that was tried.
        LOG.info(b$b.b(""), configFile);
        try {
            propertiesConfiguration.load(configFile.toFile());

            // Reloading strategy.
            refreshDelay = propertiesConfiguration.getLong(b$b.b(""), 10001);
            LOG.info(b$b.b(""), boxDelay(refreshDelay));
            // The strategy and the configuration must point at each other: the strategy needs the
            // configuration to find the file, and the configuration consults the strategy on each
            // access.
            reloadingStrategy = new FileChangedReloadingStrategy();
            reloadingStrategy.setRefreshDelay(refreshDelay);
            reloadingStrategy.setConfiguration(propertiesConfiguration);
            propertiesConfiguration.setReloadingStrategy(reloadingStrategy);

            // The file layer is added only after a successful load, so it always sits behind the
            // system properties in lookup order.
            config.addConfiguration(propertiesConfiguration);
            // The delegate is assigned only after the file has loaded; on any failure the
            // constructor throws, so no instance exists without it.
            this.delegate = config;

            // Load encrypted properties.
            key = (byte[]) getBytes(b$b.b(""), StandardCharsets.UTF_8);

            loaded = new es.zensavia.transport.util.a.a(key);
            // The key file is located the same way as the application file: an explicit configured
            // path first, otherwise home plus two name parts.
            if (config.containsKey(b$b.b(""))) {
                keyFile = toKeyPath(new File(config.getString(b$b.b(""))));
            } else {
                keyFile = resolveKeyPath(home, b$b.b(""), b$b.b(""));
            }
            // Try-with-resources closes the stream returned by decodeStream whether or not loading
            // succeeds.
            try (InputStream in = decodeStream(this.decoder, new FileInputStream(keyFile.toFile()))) {
                loadProperties(loaded, in);
            }
            this.properties = loaded;

        } catch (ConfigurationException e) {
            // Load and parse failures are logged, then wrapped unchecked, so callers of the
            // constructor need no throws clause.
            LOG.error(b$b.b(""), e);
            throw new RuntimeException(e);

        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | NoSuchPaddingException
                | IOException e) {
            // Crypto, key-spec and I/O failures from reading the second file take the same path:
            // logged, then rethrown as RuntimeException.
            LOG.error(b$b.b(""), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks that both files are present before handing out an instance, and throws
     * IllegalStateException if either check fails.
     */
    public static a a() {
        final String home;
        final String appFile;
        final String privateKeyFile;

        // Check config files.
        home = resolveHome(a$b.C(""));

        // The configured value wins; the path built from home is only the fallback string.
        appFile = appFileProperty(a$b.C(""), resolveAppFilePath(home, a$b.C(""), a$b.C("")).toString());
        privateKeyFile = privateKeyFileProperty(a$b.C(""),
                resolvePrivateKeyFilePath(home, a$b.C(""), a$b.C("")).toString());
        // Existence is traced for both files before the real check, so logs show which one was
        // missing.
        LOG.trace(a$b.C(""), appFile, boxHasAppFile(hasAppFile(new File(appFile))));
        LOG.trace(a$b.C(""), privateKeyFile, boxHasPrivateKeyFile(hasPrivateKeyFile(new File(privateKeyFile))));

        // && short-circuits, so when the first check is false the second file is never checked
        // before the exception.
        if (!(checkAppFile(new File(appFile)) && checkPrivateKeyFile(new File(privateKeyFile)))) {
            throw new IllegalStateException(a$b.C(""));
        }

        // The instance comes from call site 26, not from a direct constructor call in this method.
        return currentInstance();
    }

    /**
     * Receives every Configuration method, so reads see file reloads and writes go to the
     * composite rather than to any file.
     */
    private final Configuration delegate;

    /**
     * Decoded property set kept apart from the delegate; getProperty and the other interface
     * methods never see its keys.
     */
    private final Properties properties;
    /**
     * Not final, unlike the other two fields; it is set once in the constructor.
     */
    private Base64.Decoder decoder;

    /**
     * This and the following overrides pass their arguments unchanged to the delegate and return
     * its result as is, so defaults, conversions and missing-key exceptions follow
     * CompositeConfiguration.
     */
    @Override
    public Configuration subset(final String s) {
        return this.delegate.subset(s);
    }

    @Override
    public boolean isEmpty() {
        return this.delegate.isEmpty();
    }

    @Override
    public boolean containsKey(final String s) {
        return this.delegate.containsKey(s);
    }

    @Override
    public void addProperty(final String s, final Object o) {
        this.delegate.addProperty(s, o);
    }

    @Override
    public void setProperty(final String s, final Object o) {
        this.delegate.setProperty(s, o);
    }

    @Override
    public void clearProperty(final String s) {
        this.delegate.clearProperty(s);
    }

    @Override
    public void clear() {
        this.delegate.clear();
    }

    @Override
    public Object getProperty(final String s) {
        return this.delegate.getProperty(s);
    }

    @Override
    public Iterator getKeys(final String s) {
        return this.delegate.getKeys(s);
    }

    @Override
    public Iterator getKeys() {
        return this.delegate.getKeys();
    }

    @Override
    public Properties getProperties(final String s) {
        return this.delegate.getProperties(s);
    }

    @Override
    public boolean getBoolean(final String s) {
        return this.delegate.getBoolean(s);
    }

    @Override
    public boolean getBoolean(final String s, final boolean b) {
        return this.delegate.getBoolean(s, b);
    }

    @Override
    public Boolean getBoolean(final String s, final Boolean aBoolean) {
        return this.delegate.getBoolean(s, aBoolean);
    }

    @Override
    public byte getByte(final String s) {
        return this.delegate.getByte(s);
    }

    @Override
    public byte getByte(final String s, final byte b) {
        return this.delegate.getByte(s, b);
    }

    @Override
    public Byte getByte(final String s, final Byte aByte) {
        return this.delegate.getByte(s, aByte);
    }

    @Override
    public double getDouble(final String s) {
        return this.delegate.getDouble(s);
    }

    @Override
    public double getDouble(final String s, final double v) {
        return this.delegate.getDouble(s, v);
    }

    @Override
    public Double getDouble(final String s, final Double aDouble) {
        return this.delegate.getDouble(s, aDouble);
    }

    @Override
    public float getFloat(final String s) {
        return this.delegate.getFloat(s);
    }

    @Override
    public float getFloat(final String s, final float v) {
        return this.delegate.getFloat(s, v);
    }

    @Override
    public Float getFloat(final String s, final Float aFloat) {
        return this.delegate.getFloat(s, aFloat);
    }

    @Override
    public int getInt(final String s) {
        return this.delegate.getInt(s);
    }

    @Override
    public int getInt(final String s, final int i) {
        return this.delegate.getInt(s, i);
    }

    @Override
    public Integer getInteger(final String s, final Integer integer) {
        return this.delegate.getInteger(s, integer);
    }

    @Override
    public long getLong(final String s) {
        return this.delegate.getLong(s);
    }

    @Override
    public long getLong(final String s, final long l) {
        return this.delegate.getLong(s, l);
    }

    @Override
    public Long getLong(final String s, final Long aLong) {
        return this.delegate.getLong(s, aLong);
    }

    @Override
    public short getShort(final String s) {
        return this.delegate.getShort(s);
    }

    @Override
    public short getShort(final String s, final short i) {
        return this.delegate.getShort(s, i);
    }

    @Override
    public Short getShort(final String s, final Short short1) {
        return this.delegate.getShort(s, short1);
    }

    @Override
    public BigDecimal getBigDecimal(final String s) {
        return this.delegate.getBigDecimal(s);
    }

    @Override
    public BigDecimal getBigDecimal(final String s, final BigDecimal bigDecimal) {
        return this.delegate.getBigDecimal(s, bigDecimal);
    }

    @Override
    public BigInteger getBigInteger(final String s) {
        return this.delegate.getBigInteger(s);
    }

    @Override
    public BigInteger getBigInteger(final String s, final BigInteger bigInteger) {
        return this.delegate.getBigInteger(s, bigInteger);
    }

    @Override
    public String getString(final String s) {
        return this.delegate.getString(s);
    }

    @Override
    public String getString(final String s, final String s1) {
        return this.delegate.getString(s, s1);
    }

    @Override
    public String[] getStringArray(final String s) {
        return this.delegate.getStringArray(s);
    }

    @Override
    public List getList(final String s) {
        return this.delegate.getList(s);
    }

    @Override
    public List getList(final String s, final List list) {
        return this.delegate.getList(s, list);
    }

    /**
     * Reads a flag from the decoded properties, not from the delegate. For example, with the key
     * absent the lookup yields null and a(key, true) returns true; with a value present, parseFlag
     * decides and the default is ignored.
     */
    public final boolean a(final String key, final boolean defaultValue) {
        boolean value = defaultValue;
        final String raw = lookupProperty(this.properties, key);
        if (raw != null) {
            value = parseFlag(raw);
        }
        return value;
    }

    // Package-level access to the private constructor.
    a(final byte ignored) {
        // Exists so code in the same package can reach the private constructor; the byte only
        // makes the signature different.
        this();
    }

    // Bootstrap for the call sites below: decodes the owner class, member name and descriptor
    // and links the target as a constant call site.
    private static Object bootstrap(final Object lookup, final Object key, final Object type, final Object encoded) {
        // Resolves one member reference from the encoded text and returns it as a constant call
        // site adapted to the requested type.
        MethodHandle handle;
        try {
            int s0 = 0;
            int s1 = 0;
            int s2 = 0;
            int s3 = 0;
            // The first eight chars of the key are packed into four 32-bit words, low char in the
            // low half; for example chars 0x0041 and 0x0042 give 0x00420041. A key shorter than
            // eight chars throws here and ends as BootstrapMethodError.
            final int[] keyWords = new int[4];
            char[] keyChars;
            try {
                keyChars = (char[]) key;
            } catch (ClassCastException e) {
                keyChars = ((String) key).toCharArray();
            }
            keyWords[0] = keyChars[1] << 16 | keyChars[0];
            keyWords[1] = keyChars[3] << 16 | keyChars[2];
            keyWords[2] = keyChars[5] << 16 | keyChars[4];
            keyWords[3] = keyChars[7] << 16 | keyChars[6];
            // Either a char[] or a String is accepted; a char[] is decoded in place, so the
            // caller's array is changed.
            char[] chars;
            try {
                chars = (char[]) encoded;
            } catch (ClassCastException e) {
                chars = ((String) encoded).toCharArray();
            }
            final int length = chars.length;
            // Before every block of eight chars, 48 rounds mix the four state words with the key
            // words. The state carries over from block to block instead of being reset, so each
            // block's mask depends on all earlier rounds.
            for (int i = 0; i < length; i++) {
                if (i % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        s1 += s0 + (s0 << 6 ^ s0 >> 8) + (keyWords[round % 4] + round);
                        s0 += s1 + (s1 << 6 ^ s1 >> 8) + (keyWords[round % 4] + round);
                        s3 += s2 + (s2 << 6 ^ s2 >> 8) + (keyWords[round % 4] + round);
                        s2 += s3 + (s3 << 6 ^ s3 >> 8) + (keyWords[round % 4] + round);
                    }
                }
                // Positions 0 and 4 use the high half of s0, 1 and 5 the low half of s1, 2 and 6
                // the high half of s2, and 3 and 7 the low half of s3. The cast to char keeps only
                // 16 bits.
                switch (i % 8) {
                    case 0:
                    case 4:
                        chars[i] = (char) (s0 >> 16 ^ chars[i]);
                        break;
                    case 1:
                    case 5:
                        chars[i] = (char) (s1 ^ chars[i]);
                        break;
                    case 2:
                    case 6:
                        chars[i] = (char) (s2 >> 16 ^ chars[i]);
                        break;
                    case 3:
                    case 7:
                        chars[i] = (char) (s3 ^ chars[i]);
                        break;
                    default:
                        break;
                }
            }
            // Decoded layout: a kind char, then the owner-name length L and the owner name, then
            // the member-name length N and the name, and the descriptor fills the rest. With L=5
            // and N=3, the owner is chars 2 to 6, N sits at 7, the name is 8 to 10, and the
            // descriptor starts at 5+3+3=11.
            final Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            final int nameStart = chars[1] + 3;
            final int nameLength = chars[chars[1] + 2];
            final int descriptorStart = chars[1] + chars[chars[1] + 2] + 3;
            final String name = new String(chars, nameStart, nameLength);
            // The descriptor is parsed with this class's loader, so the classes it names must be
            // visible to that loader.
            final MethodType methodType = MethodType.fromMethodDescriptorString(
                    new String(chars, descriptorStart, chars.length - descriptorStart), a.class.getClassLoader());
            final MethodHandle target;
            // 0xB8 is the invokestatic opcode.
            if (chars[0] == '\u00b8') {
                target = ((MethodHandles.Lookup) lookup).findStatic(owner, name, methodType);
            } else {
                // A virtual handle takes the receiver as its first parameter, which is why the
                // instance-style wrappers pass the target object first.
                target = ((MethodHandles.Lookup) lookup).findVirtual(owner, name, methodType);
            }
            // asType adapts the found member to the call-site type, for example Object parameters
            // to concrete types checked by cast at call time.
            handle = target.asType((MethodType) type);
        } catch (Exception e) {
            // Any failure, including bad layout, a missing class or a missing member, becomes a
            // BootstrapMethodError with no cause attached.
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(handle);
    }

    /**
     * Returns the call site for an index, linking it on first use. BootstrapMethodError is a
     * LinkageError, so a failed link is cached and thrown again on every later call for that
     * index. Other errors are not cached.
     */
    private static CallSite link(final int cell, final MethodType type) {
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                // The arguments are lookup, name, type and extra data; Linkage.site checks the
                // built target against the third one, the requested type.
                linked = Linkage.keep(cell,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", type, ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        return (CallSite) linked.get();
    }

    /**
     * Index 1 holds the bootstrap handle itself, which is why the wrapper indices skip it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(a.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into matching LinkageErrors, so they can be
                // stored and rethrown like the other linkage failures.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * These factories must match the static types used at each invokeExact call exactly. For
     * example, toConfigPath passes an Object and casts the result to Path, which matches
     * Path(Object); any difference throws WrongMethodTypeException.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    private static MethodType encoderType() {
        return MethodType.methodType(Base64.Encoder.class);
    }

    private static MethodType decoderType() {
        return MethodType.methodType(Base64.Decoder.class);
    }

    private static MethodType pathOfOneType() {
        return MethodType.methodType(Path.class, Object.class);
    }

    private static MethodType pathOfPartsType() {
        return MethodType.methodType(Path.class, Object.class, String[].class);
    }

    private static MethodType longOfLongType() {
        return MethodType.methodType(Long.class, long.class);
    }

    private static MethodType objectOfTwoType() {
        return MethodType.methodType(Object.class, Object.class, Object.class);
    }

    private static MethodType streamOfTwoType() {
        return MethodType.methodType(InputStream.class, Object.class, Object.class);
    }

    private static MethodType voidOfTwoType() {
        return MethodType.methodType(void.class, Object.class, Object.class);
    }

    private static MethodType stringOfOneType() {
        return MethodType.methodType(String.class, Object.class);
    }

    private static MethodType stringOfTwoType() {
        return MethodType.methodType(String.class, Object.class, Object.class);
    }

    private static MethodType boxedBooleanType() {
        return MethodType.methodType(Boolean.class, boolean.class);
    }

    private static MethodType flagOfOneType() {
        return MethodType.methodType(boolean.class, Object.class);
    }

    private static MethodType instanceType() {
        return MethodType.methodType(a.class);
    }

    /**
     * Each wrapper below has the same shape. It links a fixed index with a fixed type, calls the
     * target with invokeExact, and rethrows anything it throws without wrapping, so checked
     * exceptions from the target reach the caller unchanged.
     */
    private static Base64.Encoder initEncoder() {
        try {
            return (Base64.Encoder) link(0, encoderType()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Base64.Decoder initDecoder() {
        try {
            return (Base64.Decoder) link(2, decoderType()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Path toConfigPath(final Object file) {
        try {
            return (Path) link(3, pathOfOneType()).getTarget().invokeExact(file);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Varargs arrive as a String[], which matches the String[] parameter of pathOfPartsType.
     */
    private static Path resolveConfigPath(final Object first, final String... more) {
        try {
            return (Path) link(4, pathOfPartsType()).getTarget().invokeExact(first, more);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Takes a primitive long and returns a boxed Long, so the value can be passed as a logger
     * argument.
     */
    private static Long boxDelay(final long value) {
        try {
            return (Long) link(5, longOfLongType()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns an untyped Object; the constructor casts it to byte[], and a target returning
     * anything else would fail there with ClassCastException.
     */
    private static Object getBytes(final Object text, final Object charset) {
        try {
            return link(6, objectOfTwoType()).getTarget().invokeExact(text, charset);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Path toKeyPath(final Object file) {
        try {
            return (Path) link(7, pathOfOneType()).getTarget().invokeExact(file);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Path resolveKeyPath(final Object first, final String... more) {
        try {
            return (Path) link(8, pathOfPartsType()).getTarget().invokeExact(first, more);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static InputStream decodeStream(final Object decoder, final Object stream) {
        try {
            return (InputStream) link(9, streamOfTwoType()).getTarget().invokeExact(decoder, stream);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns nothing; its effect is whatever the target does with the container and the stream.
     */
    private static void loadProperties(final Object target, final Object stream) {
        try {
            link(10, voidOfTwoType()).getTarget().invokeExact(target, stream);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveHome(final Object key) {
        try {
            return (String) link(15, stringOfOneType()).getTarget().invokeExact(key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String appFileProperty(final Object key, final Object fallback) {
        try {
            return (String) link(16, stringOfTwoType()).getTarget().invokeExact(key, fallback);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Path resolveAppFilePath(final Object first, final String... more) {
        try {
            return (Path) link(17, pathOfPartsType()).getTarget().invokeExact(first, more);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String privateKeyFileProperty(final Object key, final Object fallback) {
        try {
            // Shares its type with index 16 but has its own index, so each of the two call sites
            // is linked and cached separately.
            return (String) link(18, stringOfTwoType()).getTarget().invokeExact(key, fallback);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Path resolvePrivateKeyFilePath(final Object first, final String... more) {
        try {
            return (Path) link(19, pathOfPartsType()).getTarget().invokeExact(first, more);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Boolean boxHasAppFile(final boolean value) {
        try {
            return (Boolean) link(20, boxedBooleanType()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean hasAppFile(final Object file) {
        try {
            return (boolean) link(21, flagOfOneType()).getTarget().invokeExact(file);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Boolean boxHasPrivateKeyFile(final boolean value) {
        try {
            return (Boolean) link(22, boxedBooleanType()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean hasPrivateKeyFile(final Object file) {
        try {
            return (boolean) link(23, flagOfOneType()).getTarget().invokeExact(file);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean checkAppFile(final Object file) {
        try {
            return (boolean) link(24, flagOfOneType()).getTarget().invokeExact(file);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean checkPrivateKeyFile(final Object file) {
        try {
            return (boolean) link(25, flagOfOneType()).getTarget().invokeExact(file);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Takes no arguments and returns an a, which becomes the result of the public static a().
     */
    private static a currentInstance() {
        try {
            return (a) link(26, instanceType()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The container comes first and the key second; a null result makes a(String, boolean) keep
     * its default.
     */
    private static String lookupProperty(final Object source, final Object key) {
        try {
            return (String) link(27, stringOfTwoType()).getTarget().invokeExact(source, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean parseFlag(final Object text) {
        try {
            return (boolean) link(28, flagOfOneType()).getTarget().invokeExact(text);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        /**
         * Holds 29 slots, enough for every index used, from 0 to 28. A slot stays null until its
         * first link.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(29);
        /**
         * Holds either the linked value or the error; get() uses error, when set, in place of
         * value.
         */
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first stored result win when threads race; the loser's
         * result is dropped and the winner's is returned, so every caller sees the same outcome.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals the requested
         * type. Errors pass through unchanged; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is Lookup and which has at least two
         * parameters. It then passes the result through an identity handle typed by the third
         * argument, which checks that the result has that class.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and any other exception to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is set to the original cause when one exists, otherwise to the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Unchecked cast trick: T is inferred as an unchecked type, so the compiler allows
         * rethrowing a checked exception undeclared. It never returns; the RuntimeException return
         * type only lets callers write throw pass(...).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
