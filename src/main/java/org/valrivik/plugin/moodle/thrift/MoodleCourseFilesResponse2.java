/*
 * Carries the files of a course between server and screens in the same three forms as the other
 * response structs: Thrift through ADAPTER, Parcel through CREATOR, and construction through
 * Builder. On the wire the list is a count and then each MoodleFile2 encoded by its own adapter.
 * Decoding rebuilds the files into a new ArrayList before passing it to the Builder, whose build
 * refuses a missing list. A decoded or built response therefore always has a non-null list, which
 * may be empty.
 */
package org.valrivik.plugin.moodle.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The files of a course.
 */
public final class MoodleCourseFilesResponse2 implements Struct, Parcelable {
  /**
   * Used by readValue to resolve MoodleFile2 while it rebuilds the list.
   */
  private static final ClassLoader CLASS_LOADER = MoodleCourseFilesResponse2.class.getClassLoader();

  /**
   * Files, in course order
   */
  public final List<MoodleFile2> files;

  @SuppressWarnings("unchecked")
  private MoodleCourseFilesResponse2(Parcel in) {
    // Read back in the single-value form writeToParcel writes; this path skips the read-only
    // wrapper.
    this.files = (List<MoodleFile2>) in.readValue(CLASS_LOADER);
  }

  private MoodleCourseFilesResponse2(Builder builder) {
    // Wraps the Builder's list without copying it, so the struct's view follows later changes to
    // that list.
    this.files = builder.files == null ? null : Collections.unmodifiableList(builder.files);
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<MoodleCourseFilesResponse2> CREATOR = new Parcelable.Creator<MoodleCourseFilesResponse2>() {
    @Override
    public MoodleCourseFilesResponse2 createFromParcel(Parcel in) {
      return new MoodleCourseFilesResponse2(in);
    }

    @Override
    public MoodleCourseFilesResponse2[] newArray(int size) {
      return new MoodleCourseFilesResponse2[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Each MoodleFile2 in the list is written through its own writeToParcel.
    out.writeValue(this.files);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<MoodleCourseFilesResponse2, Builder> ADAPTER = new MoodleCourseFilesResponse2Adapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof MoodleCourseFilesResponse2)) {
      return false;
    }

    MoodleCourseFilesResponse2 that = (MoodleCourseFilesResponse2) o;
    // Equal when both lists hold equal files in the same order; MoodleFile2.equals counts a null
    // extension or icon on both sides as equal.
    return (this.files == that.files || this.files.equals(that.files));
  }

  @Override
  public int hashCode() {
    int hashCode = 16777619;
    hashCode ^= this.files.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "MoodleCourseFilesResponse2{"
        + "files=" + this.files
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class MoodleCourseFilesResponse2Adapter implements Adapter<MoodleCourseFilesResponse2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleCourseFilesResponse2 struct) throws IOException {
      protocol.writeStructBegin("MoodleCourseFilesResponse2");
      protocol.writeFieldBegin("files", 1, TType.LIST);
      // Example: two files give a header of STRUCT and 2, followed by the two encoded files.
      protocol.writeListBegin(TType.STRUCT, struct.files.size());
      for (MoodleFile2 item0 : struct.files) {
        MoodleFile2.ADAPTER.write(protocol, item0);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleCourseFilesResponse2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.LIST) {
              ListMetadata list0 = protocol.readListBegin();
              List<MoodleFile2> value = new ArrayList<>(list0.size);
              for (int i0 = 0; i0 < list0.size; i0++) {
                // Each file is decoded with a new Builder; a file missing name or url makes build
                // throw, and the whole response fails to decode.
                value.add(MoodleFile2.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              builder.files(value);
            } else {
              // A field 1 of another type is skipped, and the response then fails at build.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Unknown field ids are skipped, so extra fields from the sender are tolerated.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.build();
    }

    @Override
    public MoodleCourseFilesResponse2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<MoodleCourseFilesResponse2> {
    private List<MoodleFile2> files;

    public Builder() {
    }

    public Builder(MoodleCourseFilesResponse2 struct) {
      // Shares the struct's list rather than copying it.
      this.files = struct.files;
    }

    /**
     * Files, in course order
     */
    public Builder files(List<MoodleFile2> files) {
      Objects.requireNonNull(files, "Required field 'files' cannot be null");
      this.files = files;
      return this;
    }

    @Override
    public MoodleCourseFilesResponse2 build() {
      if (files == null) {
        throw new IllegalStateException("Required field 'files' is missing");
      }

      return new MoodleCourseFilesResponse2(this);
    }

    @Override
    public void reset() {
      // Leaves no list set; build throws until files is set again.
      this.files = null;
    }
  }
}
