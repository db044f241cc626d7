/*
 * Builds a cached POST request whose URL is the resolved base URL plus a decoded path segment and
 * the build variant, and whose extra parameters carry the secure flag, any caller-supplied entries
 * and a marker when a network manager is set. The request id and parameter keys all come from
 * decode over the shared static byte table.
 */
package com.lanmelix;

import com.selnofen.core.network.INetworkManager;

import java.util.HashMap;

final class UrlRequest extends CachedPostTask {
   private final UrlResolver urlResolver;
   private HashMap extraParams;
   private boolean secure;
   private static final byte[] table;

   static {
      table = new byte[]{100, 63, -13, -34, -52, 4, 52, 10, 9, 9, 11};
   }

   UrlRequest(UrlResolver urlResolver, ResponseCallback callback, boolean secure) {
      super(null, urlResolver, callback);
      this.urlResolver = urlResolver;
      this.secure = secure;
   }

   final void setExtraParams(HashMap extraParams) {
      this.extraParams = extraParams;
   }

   @Override
   final int getRequestId() {
      // The id is parsed from a decoded string, so a non-numeric result would throw
      // NumberFormatException.
      return Integer.valueOf(decode((byte)0, (byte)1, 69).intern());
   }

   @Override
   protected final String getUrl() {
      return this.urlResolver.resolve(BuildInfo.getBaseUrl()) + decode((byte)0, (byte)2, 80).intern() + String.valueOf(BuildInfo.getVariant());
   }

   @Override
   public final boolean shouldCache() {
      return true;
   }

   @Override
   public final boolean expectsResponse() {
      return false;
   }

   @Override
   protected final HashMap getExtraParams() {
      HashMap params = new HashMap(1);
      // The secure entry goes in first, so caller extras with the same key replace it.
      params.put(decode((byte)2, (byte)0, 0).intern(), Integer.valueOf(this.secure ? 1 : 0));
      if(this.extraParams != null) {
         params.putAll(this.extraParams);
      }

      if(this.networkManager != null) {
         // table[5] is 4, so lengthDelta is 3, offsetStep 0 and start 16, giving a one-character
         // key that reads no table bytes.
         byte lengthDelta = (byte)(table[5] - 1);
         byte offsetStep = (byte)(lengthDelta - 3);
         params.put(decode(lengthDelta, offsetStep, (byte)(offsetStep | 0x10)).intern(), Integer.valueOf(1));
      }

      return params;
   }

   @Override
   public final void onNetworkReady(INetworkManager manager) {
      if(manager != null) {
         this.networkManager = manager;
         // A non-null manager triggers the request at once; null only clears the stored one.
         this.run();
      } else {
         this.networkManager = null;
      }

   }

   // Rebuilds an encoded string from the byte table; each next char is derived from the previous one.
   private static String decode(byte lengthDelta, byte offsetStep, int start) {
      byte[] source = table;
      // lengthDelta 0 gives four characters; offsetStep picks the first byte read, e.g. 1 starts
      // at table[7].
      int length = 4 - lengthDelta;
      int value = 118 - start;
      int index = 0;
      int position = 10 - 3 * offsetStep;
      byte[] out = new byte[length];
      int last = length - 1;

      while(true) {
         out[index] = (byte)value;
         if(index == last) {
            // This constructor turns each byte into a char with a zero high byte.
            return new String(out, 0);
         }

         index++;
         value = value - source[position] + 9;
         position++;
      }
   }
}
