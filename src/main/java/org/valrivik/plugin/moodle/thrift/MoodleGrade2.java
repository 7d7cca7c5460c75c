/*
 * Holds one graded item as a pair of required strings, its name and the grade text, and can be
 * sent through Thrift or packed as an Android Parcelable. Writing sends name as field 1 and grade
 * as field 2, both Thrift strings. Reading loops over the incoming fields, routes each one into a
 * Builder by id and skips anything unknown or wrongly typed. The Builder is the only way a Thrift
 * read yields an instance, and it checks that both strings are set. The Parcel constructor
 * restores the pair in the same order writeToParcel wrote it.
 */
package org.valrivik.plugin.moodle.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.Objects;

/**
 * The user's grade for one item of a course.
 */
public final class MoodleGrade2 implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = MoodleGrade2.class.getClassLoader();

  /**
   * Name of the graded item
   */
  public final String name;

  /**
   * Grade, as shown
   */
  public final String grade;

  @SuppressWarnings("unchecked")
  private MoodleGrade2(Parcel in) {
    // Order must match writeToParcel, name first and then grade; swapping either side alone would
    // put each string in the other field.
    this.name = (String) in.readValue(CLASS_LOADER);
    this.grade = (String) in.readValue(CLASS_LOADER);
  }

  private MoodleGrade2(Builder builder) {
    this.name = builder.name;
    this.grade = builder.grade;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<MoodleGrade2> CREATOR = new Parcelable.Creator<MoodleGrade2>() {
    @Override
    public MoodleGrade2 createFromParcel(Parcel in) {
      return new MoodleGrade2(in);
    }

    @Override
    public MoodleGrade2[] newArray(int size) {
      return new MoodleGrade2[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.name);
    out.writeValue(this.grade);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<MoodleGrade2, Builder> ADAPTER = new MoodleGrade2Adapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof MoodleGrade2)) {
      return false;
    }

    MoodleGrade2 that = (MoodleGrade2) o;
    // Both fields must match; the == test catches the same instance before falling back to
    // String.equals.
    return (this.name == that.name || this.name.equals(that.name))
        && (this.grade == that.grade || this.grade.equals(that.grade));
  }

  @Override
  public int hashCode() {
    // Starts from a fixed seed, then for each field in declaration order XORs in that field's hash
    // and multiplies by a fixed constant, so the result depends on which string sits in which
    // field.
    int hashCode = 16777619;
    hashCode ^= this.name.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.grade.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "MoodleGrade2{"
        + "name=" + this.name + ", "
        + "grade=" + this.grade
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class MoodleGrade2Adapter implements Adapter<MoodleGrade2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleGrade2 struct) throws IOException {
      protocol.writeStructBegin("MoodleGrade2");
      // Field ids 1 and 2 are the contract read relies on, because matching is done by id and not
      // by the names written here.
      protocol.writeFieldBegin("name", 1, TType.STRING);
      protocol.writeString(struct.name);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("grade", 2, TType.STRING);
      protocol.writeString(struct.grade);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleGrade2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        // Fields may arrive in any order, since each one is dispatched by its id; a repeated id
        // overwrites the value set earlier.
        switch (field.fieldId) {
          case 1:
            // A known id carrying data of the wrong type is skipped, which leaves that field unset
            // so build reports it as missing.
            if (field.typeId == TType.STRING) {
              builder.name(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              builder.grade(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Ids other than 1 and 2 are consumed and ignored, so data with extra fields still
            // reads.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException naming the first missing field, with name checked before
      // grade.
      return builder.build();
    }

    @Override
    public MoodleGrade2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<MoodleGrade2> {
    private String name;

    private String grade;

    public Builder() {
    }

    /**
     * Starts from an existing grade's two strings so a changed copy can be built.
     */
    public Builder(MoodleGrade2 struct) {
      this.name = struct.name;
      this.grade = struct.grade;
    }

    /**
     * Name of the graded item
     */
    public Builder name(String name) {
      // Rejects null at once with NullPointerException instead of waiting for build.
      Objects.requireNonNull(name, "Required field 'name' cannot be null");
      this.name = name;
      return this;
    }

    /**
     * Grade, as shown
     */
    public Builder grade(String grade) {
      Objects.requireNonNull(grade, "Required field 'grade' cannot be null");
      this.grade = grade;
      return this;
    }

    @Override
    public MoodleGrade2 build() {
      if (name == null) {
        throw new IllegalStateException("Required field 'name' is missing");
      }

      if (grade == null) {
        throw new IllegalStateException("Required field 'grade' is missing");
      }

      return new MoodleGrade2(this);
    }

    @Override
    public void reset() {
      // Clearing both fields lets the builder be reused for another read without carrying over old
      // values.
      this.name = null;
      this.grade = null;
    }
  }
}
