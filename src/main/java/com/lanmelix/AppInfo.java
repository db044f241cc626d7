/*
 * Holds a record of one installed application: package, name, version, install and update
 * timestamps, system and home flags, and an active flag. The constructor rejects a null package or
 * one that the shared validator refuses, and replaces a null name or version with an empty string.
 * equals and hashCode use every field except active. toMap builds its keys at run time with
 * decodeString from the static byte table. Custom serialization writes and reads the fields in one
 * fixed order.
 */
package com.lanmelix;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class AppInfo implements IAppInfo, Serializable {
    private String packageName;
    private String appName;
    private String appVersion;
    private long installedTimestamp;
    private long lastUpdateTimestamp;
    private boolean systemApplication;
    private boolean homeApplication;
    private boolean active;

    /**
     * A single empty list created in the static block and put into every map toMap returns, so all
     * instances and all maps share it.
     */
    private final static ArrayList extras;
    private final static PatternValidator validator;

    /**
     * Read by decodeString as a run of deltas, and single entries are also passed as its arguments
     * from the constructor and toMap.
     */
    private final static byte[] keyBytes = {50, 2, -81, -96, 4, 4, -21, 20, -2, -6, -13, -6, 20, -2, -12, 12, -6, -5, 9, -1, -11, 5, -2, 4, 4, 9, -4, -18, 14, -14, 11, -9, -7, 14, -1, -16, 1, 7, -11, 5, -3, -70, 77, -14, 11, -9, -70, 66, -3, 12, -72, 76, -85, 65, 2, -70, 45, 6, -10, -1, 5, -7, -19, 14, -1, 6, -3, -9, -16, 1, 7, -11, 5, -3, -70, 77, -14, 11, -9, -70, 72, 9, -84, 77, 0, 4, -85, 85, -22, 10, -4, -6, -43};
    /**
     * Mutable and static; toMap masks it to get two decodeString arguments.
     */
    private static int seed = 183;

    AppInfo(String packageName, String appName, String appVersion,
            long installedTimestamp, long lastUpdateTimestamp,
            boolean systemApplication, boolean homeApplication) throws NullPointerException, IllegalArgumentException {
        // Both exception messages come from decodeString, called with entry 84 and that entry ORed
        // with 15.
        if (packageName == null) {
            byte keyByte = keyBytes[84];
            throw new NullPointerException(decodeString((short) 58, keyByte, (byte) (keyByte | 15)));
        }
        if (!validator.validate(packageName)) {
            byte keyByte = keyBytes[84];
            // The message is a decoded prefix followed by the rejected package name.
            throw new IllegalArgumentException(new StringBuilder().append(decodeString((short) 25, keyByte, (byte) (keyByte | 15))).append(packageName).toString());
        }
        this.packageName = packageName;
        this.appName = appName == null ? "" : appName;
        this.appVersion = appVersion == null ? "" : appVersion;
        this.installedTimestamp = installedTimestamp;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.systemApplication = systemApplication;
        this.homeApplication = homeApplication;
        this.active = true;
    }

    /**
     * active is left out of equals and hashCode, so calling this changes neither equality nor the
     * hash.
     */
    public final void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String getPackage() {
        return this.packageName;
    }

    @Override
    public String getAppName() {
        return this.appName;
    }

    @Override
    public String getAppVersion() {
        return this.appVersion;
    }

    @Override
    public long getInstalledTimestamp() {
        return this.installedTimestamp;
    }

    @Override
    public long getLastUpdateTimestamp() {
        return this.lastUpdateTimestamp;
    }

    @Override
    public boolean isSystemApplication() {
        return this.systemApplication;
    }

    @Override
    public boolean isHomeApplication() {
        return this.homeApplication;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals an AppInfo.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AppInfo appInfo = (AppInfo) obj;
        if (this.installedTimestamp != appInfo.installedTimestamp) {
            return false;
        }
        if (this.lastUpdateTimestamp != appInfo.lastUpdateTimestamp) {
            return false;
        }
        if (this.systemApplication != appInfo.systemApplication) {
            return false;
        }
        if (this.homeApplication != appInfo.homeApplication) {
            return false;
        }
        // The null branches matter for fields set by readObject, which skips the constructor's
        // checks.
        if (this.packageName == null) {
            if (appInfo.packageName != null) {
                return false;
            }
        } else if (!this.packageName.equals(appInfo.packageName)) {
            return false;
        }
        if (this.appName == null) {
            if (appInfo.appName != null) {
                return false;
            }
        } else if (!this.appName.equals(appInfo.appName)) {
            return false;
        }
        if (this.appVersion == null) {
            return appInfo.appVersion == null;
        }
        return this.appVersion.equals(appInfo.appVersion);
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with multiplier 31; each long is folded by XORing its
        // high 32 bits into its low 32 bits before the cast.
        int hashCodeValue = this.packageName != null ? this.packageName.hashCode() : 0;
        hashCodeValue = hashCodeValue * 31 + (this.appName != null ? this.appName.hashCode() : 0);
        hashCodeValue = hashCodeValue * 31 + (this.appVersion != null ? this.appVersion.hashCode() : 0);
        hashCodeValue = hashCodeValue * 31 + (int) (this.installedTimestamp ^ (this.installedTimestamp >>> 32));
        hashCodeValue = hashCodeValue * 31 + (int) (this.lastUpdateTimestamp ^ (this.lastUpdateTimestamp >>> 32));
        hashCodeValue = hashCodeValue * 31 + (this.systemApplication ? 1 : 0);
        hashCodeValue = hashCodeValue * 31 + (this.homeApplication ? 1 : 0);
        return hashCodeValue;
    }

    @Override
    public Map<String, Object> toMap() {
        // A new map is built on every call, and the keys are decoded again each time.
        Map<String, Object> map = new HashMap<>();
        map.put(decodeString((short) 69, 17, (byte) -keyBytes[40]), getAppName());
        map.put(decodeString((short) 60, (byte) (seed & 0x5f), keyBytes[84]), getPackage());
        byte keyByte = keyBytes[84];
        map.put(decodeString(keyByte, (byte) (keyByte | 25), (byte) -keyBytes[6]), getAppVersion());
        map.put(decodeString((short) 28, (byte) -keyBytes[88], keyBytes[37]), Boolean.valueOf(isHomeApplication()));
        map.put(decodeString((short) 89, keyBytes[7], (byte) (keyBytes[18] - 1)), Long.valueOf(getInstalledTimestamp()));
        byte sizeByte = keyBytes[7];
        map.put(decodeString((byte) -keyBytes[82], sizeByte, sizeByte), Long.valueOf(getLastUpdateTimestamp()));
        map.put(decodeString((byte) (seed & 0x69), keyBytes[7], (byte) -keyBytes[27]), Boolean.valueOf(isSystemApplication()));
        // The value is the shared static list, so a caller that adds to it changes what every
        // later map holds.
        map.put(decodeString((short) 79, 15, 15), extras);
        // the active flag is stored as 1 or 0
        map.put(decodeString((short) 61, 24, 8), Integer.valueOf(this.active ? 1 : 0));
        return map;
    }

    /**
     * defaultWriteObject is not called; the stream carries only these eight values, and readObject
     * must read them in the same order.
     */
    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeObject(this.packageName);
        objectOutputStream.writeObject(this.appName);
        objectOutputStream.writeObject(this.appVersion);
        objectOutputStream.writeLong(this.installedTimestamp);
        objectOutputStream.writeLong(this.lastUpdateTimestamp);
        objectOutputStream.writeBoolean(this.systemApplication);
        objectOutputStream.writeBoolean(this.homeApplication);
        objectOutputStream.writeBoolean(this.active);
    }

    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // Values come straight from the stream, so a null or unvalidated package name is accepted
        // here.
        this.packageName = (String) objectInputStream.readObject();
        this.appName = (String) objectInputStream.readObject();
        this.appVersion = (String) objectInputStream.readObject();
        this.installedTimestamp = objectInputStream.readLong();
        this.lastUpdateTimestamp = objectInputStream.readLong();
        this.systemApplication = objectInputStream.readBoolean();
        this.homeApplication = objectInputStream.readBoolean();
        this.active = objectInputStream.readBoolean();
    }

    static {
        // Runs once at class load, before any constructor can use the validator.
        extras = new ArrayList(0);
        validator = new PatternValidator();
    }

    // Each output byte is the previous one plus the next table entry plus one.
    private static String decodeString(short s, int size, int key) {
        // The output length is 26 minus size, and reading starts at table index 93 minus s. For
        // example, s = 79 and size = 15 give 11 bytes, read from index 14 onward. index plus
        // length minus 2 must stay within the table's 93 entries.
        int i2 = -1;
        byte[] bArr = keyBytes;
        int index = 93 - s;
        // The first output byte is key + 97, cut to a byte.
        key += 97;
        size = 26 - size;
        byte[] bArr2 = new byte[size];
        int i3 = size - 1;
        while (true) {
            i2++;
            bArr2[i2] = (byte) key;
            if (i2 == i3) {
                break;
            }
            key = key + bArr[index] + 1;
            index++;
        }
        // The hibyte constructor with 0 turns each byte into a char in the range 0 to 255, and
        // intern returns the shared pooled copy of the string.
        return new String(bArr2, 0).intern();
    }
}
