/*
 * Wraps the list of a course's assignments and moves it through Thrift, Parcel and Builder, as
 * MoodleAssignment2 does for one item. On the wire the list is a count followed by each element
 * encoded by MoodleAssignment2.ADAPTER. Decoding reads the elements into a new ArrayList of that
 * size before handing it to the Builder. The list is required: Builder rejects null and build
 * refuses a missing list. An empty list is valid and gives an empty response.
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
 * The assignments of a course.
 */
public final class MoodleAssignmentsResponse2 implements Struct, Parcelable {
  /**
   * Lets readValue find MoodleAssignment2's CREATOR when it rebuilds the list elements.
   */
  private static final ClassLoader CLASS_LOADER = MoodleAssignmentsResponse2.class.getClassLoader();

  /**
   * Assignments, in course order
   */
  public final List<MoodleAssignment2> assignments;

  @SuppressWarnings("unchecked")
  private MoodleAssignmentsResponse2(Parcel in) {
    // The list comes back as writeToParcel wrote it and is assigned without the read-only wrapper
    // the Builder path adds.
    this.assignments = (List<MoodleAssignment2>) in.readValue(CLASS_LOADER);
  }

  private MoodleAssignmentsResponse2(Builder builder) {
    // unmodifiableList is a read-only view, not a copy: later changes to the list given to the
    // Builder show through, but nothing can modify the list through this field.
    this.assignments = builder.assignments == null ? null : Collections.unmodifiableList(builder.assignments);
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<MoodleAssignmentsResponse2> CREATOR = new Parcelable.Creator<MoodleAssignmentsResponse2>() {
    @Override
    public MoodleAssignmentsResponse2 createFromParcel(Parcel in) {
      return new MoodleAssignmentsResponse2(in);
    }

    @Override
    public MoodleAssignmentsResponse2[] newArray(int size) {
      return new MoodleAssignmentsResponse2[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // writeValue writes the list and each element as a Parcelable.
    out.writeValue(this.assignments);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<MoodleAssignmentsResponse2, Builder> ADAPTER = new MoodleAssignmentsResponse2Adapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof MoodleAssignmentsResponse2)) {
      return false;
    }

    MoodleAssignmentsResponse2 that = (MoodleAssignmentsResponse2) o;
    // List equality compares the elements pairwise with MoodleAssignment2.equals, so the same
    // assignments in another order are not equal.
    return (this.assignments == that.assignments || this.assignments.equals(that.assignments));
  }

  @Override
  public int hashCode() {
    int hashCode = 16777619;
    // List.hashCode folds in the element hashes by position, so order changes the result.
    hashCode ^= this.assignments.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "MoodleAssignmentsResponse2{"
        + "assignments=" + this.assignments
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class MoodleAssignmentsResponse2Adapter implements Adapter<MoodleAssignmentsResponse2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleAssignmentsResponse2 struct) throws IOException {
      protocol.writeStructBegin("MoodleAssignmentsResponse2");
      protocol.writeFieldBegin("assignments", 1, TType.LIST);
      // The element type and count go first; the reader uses the count to know how many elements
      // follow.
      protocol.writeListBegin(TType.STRUCT, struct.assignments.size());
      for (MoodleAssignment2 item0 : struct.assignments) {
        MoodleAssignment2.ADAPTER.write(protocol, item0);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleAssignmentsResponse2 read(Protocol protocol, Builder builder) throws IOException {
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
              // Pre-sized from the header's count; with a count of 0 the loop never runs and an
              // empty list is set.
              List<MoodleAssignment2> value = new ArrayList<>(list0.size);
              for (int i0 = 0; i0 < list0.size; i0++) {
                // Each element gets a fresh Builder through read(protocol), so one element missing
                // a field throws and aborts the whole response.
                value.add(MoodleAssignment2.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              builder.assignments(value);
            } else {
              // A field 1 that is not a list is skipped, which leaves assignments unset, so build
              // throws.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Fails if field 1 never arrived.
      return builder.build();
    }

    @Override
    public MoodleAssignmentsResponse2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<MoodleAssignmentsResponse2> {
    private List<MoodleAssignment2> assignments;

    public Builder() {
    }

    public Builder(MoodleAssignmentsResponse2 struct) {
      // Shares the struct's read-only list; building again wraps that list once more.
      this.assignments = struct.assignments;
    }

    /**
     * Assignments, in course order
     */
    public Builder assignments(List<MoodleAssignment2> assignments) {
      Objects.requireNonNull(assignments, "Required field 'assignments' cannot be null");
      this.assignments = assignments;
      return this;
    }

    @Override
    public MoodleAssignmentsResponse2 build() {
      if (assignments == null) {
        throw new IllegalStateException("Required field 'assignments' is missing");
      }

      return new MoodleAssignmentsResponse2(this);
    }

    @Override
    public void reset() {
      // Clears the list so the Builder can be reused.
      this.assignments = null;
    }
  }
}
