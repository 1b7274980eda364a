/*
 * Serializes fields into an Android Parcel as frames of size, field id and data, and reads them
 * back by scanning frames in order. setOutputField opens a frame with a zero size and records its
 * start in mPositionLookup. closeField, which the next setOutputField also calls, patches that
 * size with the frame's full length, header included. readField walks frame headers from mNextRead
 * until the wanted id is current. createSubParcel opens a nested reader inside the current frame
 * on the same Parcel.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

class a extends VersionedParcel {
   private final int mEnd;
   private int mCurrentField = -1;
   /**
    * Position of the next unread frame header; starts at mOffset.
    */
   private int mNextRead = 0;
   private final Parcel mParcel;
   /**
    * Maps each written field id to the position of its size placeholder; writing the same id again
    * replaces the entry.
    */
   private final SparseIntArray mPositionLookup = new SparseIntArray();
   private final String mPrefix;
   private final int mOffset;
   /**
    * Id from the last frame header read; -1 until one is read, so with no frames in range
    * readField fails for any non-negative id.
    */
   private int mFieldId;

   a(Parcel parcel) {
      // Covers the parcel from its current position to its end, with an empty prefix and fresh
      // caches.
      this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
   }

   private a(Parcel parcel, int start, int end, String prefix, ArrayMap<String, Method> methods, ArrayMap<String, Method> otherMethods, ArrayMap<String, Class> classes) {
      super(methods, otherMethods, classes);
      this.mFieldId = -1;
      this.mParcel = parcel;
      this.mOffset = start;
      this.mEnd = end;
      this.mNextRead = this.mOffset;
      this.mPrefix = prefix;
   }

   // Writes the length of the field that was started last.
   @Override
   public void closeField() {
      // mCurrentField stays -1 until the first setOutputField(int), so nothing is patched before any
      // field has started.
      int fieldId = this.mCurrentField;
      if (fieldId >= 0) {
         int start = this.mPositionLookup.get(fieldId);
         int position = this.mParcel.dataPosition();
         // Jumps back to overwrite the placeholder size written by setOutputField(int), then restores
         // the write position.
         this.mParcel.setDataPosition(start);
         this.mParcel.writeInt(position - start);
         this.mParcel.setDataPosition(position);
      }
   }

   @Override
   public void writeParcelable(Parcelable parcelable) {
      this.mParcel.writeParcelable(parcelable, 0);
   }

   @Override
   protected void writeCharSequence(CharSequence sequence) {
      TextUtils.writeToParcel(sequence, this.mParcel, 0);
   }

   @Override
   public void writeString(String value) {
      this.mParcel.writeString(value);
   }

   @Override
   public void writeBoolean(boolean value) {
      this.mParcel.writeInt(value ? 1 : 0);
   }

   @Override
   public void writeByteArray(byte[] bytes) {
      if (bytes != null) {
         this.mParcel.writeInt(bytes.length);
         this.mParcel.writeByteArray(bytes);
      } else {
         // Length -1 marks a null array; readByteArray() turns any negative length back into null.
         this.mParcel.writeInt(-1);
      }

   }

   // Skips forward through the written fields until the requested id is reached.
   @Override
   public boolean readField(int fieldId) {
      boolean result;
      while(true) {
         if (this.mNextRead >= this.mEnd) {
            // Range exhausted: succeeds only if the last header read already carried the wanted
            // id.
            result = this.mFieldId == fieldId;
            break;
         }

         int currentId = this.mFieldId;
         // Already on the wanted field; returning without reading another header lets the same id
         // be requested twice.
         if (currentId == fieldId) {
            result = true;
            break;
         }

         if (String.valueOf(currentId).compareTo(String.valueOf(fieldId)) > 0) {
            result = false;
            break;
         }

         // After the header is read the parcel sits at this field's data, and mNextRead moves to the
         // next frame.
         this.mParcel.setDataPosition(this.mNextRead);
         int size = this.mParcel.readInt();
         this.mFieldId = this.mParcel.readInt();
         // The size covers header and data, so a field holding one int written at position 100 has
         // size 12, and the next frame starts at 112.
         this.mNextRead += size;
      }

      return result;
   }

   @Override
   protected VersionedParcel createSubParcel() {
      Parcel parcel = this.mParcel;
      int end;
      // With no header read yet the child may read up to the parent's end; otherwise it stops at
      // the end of the current frame.
      if (this.mNextRead == this.mOffset) {
         end = this.mEnd;
      } else {
         end = this.mNextRead;
      }

      // The child starts at the parcel's current position, inside the current field's data, takes
      // the parent's caches and a prefix two spaces longer.
      return new a(parcel, parcel.dataPosition(), end, this.mPrefix + "  ", this.mReadCache, this.mWriteCache, this.mParcelizerCache);
   }

   @Override
   public void setOutputField(int fieldId) {
      // Closing first gives the previous field its real size before the new frame's header is
      // written.
      this.closeField();
      this.mCurrentField = fieldId;
      this.mPositionLookup.put(fieldId, this.mParcel.dataPosition());
      // Placeholder size, replaced by closeField() once the field ends.
      this.writeInt(0);
      this.writeInt(fieldId);
   }

   @Override
   public void writeInt(int value) {
      this.mParcel.writeInt(value);
   }

   @Override
   public boolean readBoolean() {
      boolean value;
      if (this.mParcel.readInt() != 0) {
         value = true;
      } else {
         value = false;
      }

      return value;
   }

   @Override
   public byte[] readByteArray() {
      int length = this.mParcel.readInt();
      byte[] bytes;
      if (length < 0) {
         bytes = null;
      } else {
         bytes = new byte[length];
         this.mParcel.readByteArray(bytes);
      }

      return bytes;
   }

   @Override
   protected CharSequence readCharSequence() {
      return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.mParcel);
   }

   @Override
   public int readInt() {
      return this.mParcel.readInt();
   }

   @Override
   public <T extends Parcelable> T readParcelable() {
      // The stored Parcelable's class is resolved with this class's loader.
      return this.mParcel.readParcelable(a.class.getClassLoader());
   }

   @Override
   public String readString() {
      return this.mParcel.readString();
   }
}
