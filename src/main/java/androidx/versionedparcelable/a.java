package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

/**
 * Each written field is framed as [size][field id][data]; the size counts both header ints, so a
 * field holding one int takes 12 bytes.
 */
class a extends VersionedParcel {
   private final int g;
   private int i = -1;
   private int j = 0;
   private final Parcel e;
   private final SparseIntArray d = new SparseIntArray();
   private final String h;
   private final int f;
   private int k;

   a(Parcel parcel) {
      this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new g.e.a<String, Method>(), new g.e.a<String, Method>(), new g.e.a<String, Class>());
   }

   private a(Parcel parcel, int start, int end, String prefix, g.e.a<String, Method> methods, g.e.a<String, Method> otherMethods, g.e.a<String, Class> classes) {
      super(methods, otherMethods, classes);
      this.k = -1;
      this.e = parcel;
      this.f = start;
      this.g = end;
      this.j = this.f;
      this.h = prefix;
   }

   // Writes the length of the field that was started last.
   @Override
   public void a() {
      // i stays -1 until the first b(int), so nothing is patched before any field has started.
      int fieldId = this.i;
      if (fieldId >= 0) {
         int start = this.d.get(fieldId);
         int position = this.e.dataPosition();
         // Jumps back to overwrite the placeholder size written by b(int), then restores the write
         // position.
         this.e.setDataPosition(start);
         this.e.writeInt(position - start);
         this.e.setDataPosition(position);
      }
   }

   @Override
   public void a(Parcelable parcelable) {
      this.e.writeParcelable(parcelable, 0);
   }

   @Override
   protected void a(CharSequence sequence) {
      TextUtils.writeToParcel(sequence, this.e, 0);
   }

   @Override
   public void a(String value) {
      this.e.writeString(value);
   }

   @Override
   public void a(boolean value) {
      this.e.writeInt(value ? 1 : 0);
   }

   @Override
   public void a(byte[] bytes) {
      if (bytes != null) {
         this.e.writeInt(bytes.length);
         this.e.writeByteArray(bytes);
      } else {
         // Length -1 marks a null array; e() turns any negative length back into null.
         this.e.writeInt(-1);
      }

   }

   // Skips forward through the written fields until the requested id is reached.
   @Override
   public boolean a(int fieldId) {
      boolean result;
      while(true) {
         // Past the end of the range, only the last header read can still match.
         if (this.j >= this.g) {
            result = this.k == fieldId;
            break;
         }

         int currentId = this.k;
         if (currentId == fieldId) {
            result = true;
            break;
         }

         if (String.valueOf(currentId).compareTo(String.valueOf(fieldId)) > 0) {
            result = false;
            break;
         }

         // After the header is read the parcel sits at this field's data, and j moves to the next
         // frame.
         this.e.setDataPosition(this.j);
         int size = this.e.readInt();
         this.k = this.e.readInt();
         this.j += size;
      }

      return result;
   }

   @Override
   protected VersionedParcel b() {
      Parcel parcel = this.e;
      int end;
      // Before any field is read the child gets the whole range; otherwise it stops at the end of
      // the current field.
      if (this.j == this.f) {
         end = this.g;
      } else {
         end = this.j;
      }

      return new a(parcel, parcel.dataPosition(), end, this.h + "  ", this.a, this.b, this.c);
   }

   @Override
   public void b(int fieldId) {
      // Closes the previous field before recording where the new one starts.
      this.a();
      this.i = fieldId;
      this.d.put(fieldId, this.e.dataPosition());
      // Placeholder size, replaced by a() once the field ends.
      this.c(0);
      this.c(fieldId);
   }

   @Override
   public void c(int value) {
      this.e.writeInt(value);
   }

   @Override
   public boolean d() {
      boolean value;
      // Any non-zero int reads as true.
      if (this.e.readInt() != 0) {
         value = true;
      } else {
         value = false;
      }

      return value;
   }

   @Override
   public byte[] e() {
      int length = this.e.readInt();
      byte[] bytes;
      if (length < 0) {
         bytes = null;
      } else {
         bytes = new byte[length];
         this.e.readByteArray(bytes);
      }

      return bytes;
   }

   @Override
   protected CharSequence f() {
      return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.e);
   }

   @Override
   public int g() {
      return this.e.readInt();
   }

   @Override
   public <T extends Parcelable> T h() {
      return this.e.readParcelable(a.class.getClassLoader());
   }

   @Override
   public String i() {
      return this.e.readString();
   }
}
