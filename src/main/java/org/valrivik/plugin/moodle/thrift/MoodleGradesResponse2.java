/*
 * Carries a course's grades as one required, ordered list field, usable with Thrift or as an
 * Android Parcelable. The Thrift adapter writes that list as field 1, a list of structs whose
 * elements each go through MoodleGrade2.ADAPTER. On reading, it fills a new ArrayList sized from
 * the list header and hands it to the Builder. Instances built that way expose the list through an
 * unmodifiable view, while the Parcel path writes and reads the list as a single value.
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
 * The user's grades in a course.
 */
public final class MoodleGradesResponse2 implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = MoodleGradesResponse2.class.getClassLoader();

  /**
   * Grades, in course order
   */
  public final List<MoodleGrade2> grades;

  @SuppressWarnings("unchecked")
  private MoodleGradesResponse2(Parcel in) {
    // Restores the list as Parcel produced it, rebuilding each MoodleGrade2 through CLASS_LOADER;
    // unlike the Builder path, this list is not wrapped in an unmodifiable view.
    this.grades = (List<MoodleGrade2>) in.readValue(CLASS_LOADER);
  }

  private MoodleGradesResponse2(Builder builder) {
    // Wraps rather than copies, so the view reflects any later change to the list that was handed
    // to the builder.
    this.grades = builder.grades == null ? null : Collections.unmodifiableList(builder.grades);
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<MoodleGradesResponse2> CREATOR = new Parcelable.Creator<MoodleGradesResponse2>() {
    @Override
    public MoodleGradesResponse2 createFromParcel(Parcel in) {
      return new MoodleGradesResponse2(in);
    }

    @Override
    public MoodleGradesResponse2[] newArray(int size) {
      return new MoodleGradesResponse2[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.grades);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<MoodleGradesResponse2, Builder> ADAPTER = new MoodleGradesResponse2Adapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof MoodleGradesResponse2)) {
      return false;
    }

    MoodleGradesResponse2 that = (MoodleGradesResponse2) o;
    // List equality compares element by element in order, so the same grades in a different order
    // are not equal.
    return (this.grades == that.grades || this.grades.equals(that.grades));
  }

  @Override
  public int hashCode() {
    int hashCode = 16777619;
    // The list's hash combines each MoodleGrade2 hash in order, so reordering grades changes this
    // value too.
    hashCode ^= this.grades.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "MoodleGradesResponse2{"
        + "grades=" + this.grades
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class MoodleGradesResponse2Adapter implements Adapter<MoodleGradesResponse2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleGradesResponse2 struct) throws IOException {
      protocol.writeStructBegin("MoodleGradesResponse2");
      protocol.writeFieldBegin("grades", 1, TType.LIST);
      // The size is written before the elements so read knows how many structs to consume; an
      // empty list writes only this header.
      protocol.writeListBegin(TType.STRUCT, struct.grades.size());
      for (MoodleGrade2 item0 : struct.grades) {
        MoodleGrade2.ADAPTER.write(protocol, item0);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleGradesResponse2 read(Protocol protocol, Builder builder) throws IOException {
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
              // Preallocates for the declared count; a count of 0 gives an empty list, which still
              // passes build.
              List<MoodleGrade2> value = new ArrayList<>(list0.size);
              for (int i0 = 0; i0 < list0.size; i0++) {
                // Each element is read as a complete MoodleGrade2, so a single grade missing its
                // name or grade aborts the whole read.
                value.add(MoodleGrade2.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              // The list is handed over only after readListEnd, so a failure partway through
              // leaves the builder's grades unset.
              builder.grades(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Unknown ids, and a field 1 that is not a list, are skipped; with no list set, build
            // throws IllegalStateException.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.build();
    }

    @Override
    public MoodleGradesResponse2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<MoodleGradesResponse2> {
    private List<MoodleGrade2> grades;

    public Builder() {
    }

    public Builder(MoodleGradesResponse2 struct) {
      // Shares the existing unmodifiable list, so calling grades afterwards replaces it rather
      // than editing it.
      this.grades = struct.grades;
    }

    /**
     * Grades, in course order
     */
    public Builder grades(List<MoodleGrade2> grades) {
      // An empty list is accepted; only null is refused.
      Objects.requireNonNull(grades, "Required field 'grades' cannot be null");
      this.grades = grades;
      return this;
    }

    @Override
    public MoodleGradesResponse2 build() {
      if (grades == null) {
        throw new IllegalStateException("Required field 'grades' is missing");
      }

      return new MoodleGradesResponse2(this);
    }

    @Override
    public void reset() {
      this.grades = null;
    }
  }
}
