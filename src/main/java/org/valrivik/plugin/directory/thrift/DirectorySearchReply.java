/*
 * Holds the entries that a directory search returned and carries them both over Thrift and between
 * Android components via Parcel. Instances come only from Builder, which insists the list is set
 * and wraps it read-only. The nested adapter reads field 1 into a Builder and writes the list back
 * out as a list of DirectoryEntry structs, handing each element to DirectoryEntry.ADAPTER. The
 * Parcel path is a separate encoding, so writeToParcel and the Parcel constructor must move the
 * same single value.
 */
package org.valrivik.plugin.directory.thrift;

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
 * Entries matching a search.
 */
public final class DirectorySearchReply implements Struct, Parcelable {
  /**
   * Passed to Parcel.readValue so the list's elements can be rebuilt from a parcel.
   */
  private static final ClassLoader CLASS_LOADER = DirectorySearchReply.class.getClassLoader();

  /**
   * Matching entries
   */
  public final List<DirectoryEntry> results;

  @SuppressWarnings("unchecked")
  private DirectorySearchReply(Parcel in) {
    // Reads back what writeToParcel wrote with writeValue. This path skips Builder, so the list is
    // neither checked here nor wrapped with Collections.unmodifiableList.
    this.results = (List<DirectoryEntry>) in.readValue(CLASS_LOADER);
  }

  private DirectorySearchReply(Builder builder) {
    // The list is wrapped as a view, not copied, so later changes to the list handed to the
    // builder still show through results.
    this.results = builder.results == null ? null : Collections.unmodifiableList(builder.results);
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<DirectorySearchReply> CREATOR = new Parcelable.Creator<DirectorySearchReply>() {
    @Override
    public DirectorySearchReply createFromParcel(Parcel in) {
      return new DirectorySearchReply(in);
    }

    @Override
    public DirectorySearchReply[] newArray(int size) {
      return new DirectorySearchReply[size];
    }
  };

  /**
   * Same order as the Parcel constructor reads.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.results);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<DirectorySearchReply, Builder> ADAPTER = new DirectorySearchReplyAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof DirectorySearchReply)) {
      return false;
    }

    DirectorySearchReply that = (DirectorySearchReply) o;
    // The identity check covers the same list object. Otherwise list equality compares entries
    // pairwise in order, so the same entries in a different order are unequal.
    return (this.results == that.results || this.results.equals(that.results));
  }

  @Override
  public int hashCode() {
    // Starts from a fixed seed, XORs in the list's hash and multiplies by a second constant. With
    // one field this is a fixed transform of results.hashCode(), so equal replies hash equally.
    int hashCode = 16777619;
    hashCode ^= this.results.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "DirectorySearchReply{"
        + "results=" + this.results
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class DirectorySearchReplyAdapter implements Adapter<DirectorySearchReply, Builder> {
    @Override
    public void write(Protocol protocol, DirectorySearchReply struct) throws IOException {
      // Field 1 is always written because results is required. The element type and count go in
      // the list header before the elements, so a reader can size its list.
      protocol.writeStructBegin("DirectorySearchReply");
      protocol.writeFieldBegin("results", 1, TType.LIST);
      protocol.writeListBegin(TType.STRUCT, struct.results.size());
      for (DirectoryEntry item : struct.results) {
        DirectoryEntry.ADAPTER.write(protocol, item);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      // The stop marker ends the field sequence, and read loops until it sees it.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DirectorySearchReply read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Fields may arrive in any order and unknown ids are skipped, so a peer that sends extra
      // fields can still be read.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            // A field 1 of the wrong type is skipped rather than failing. That leaves results
            // unset, so build then throws IllegalStateException.
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata = protocol.readListBegin();
              // Pre-sizes from the declared count. For example, a header of 3 reads exactly three
              // DirectoryEntry structs, in order.
              List<DirectoryEntry> list = new ArrayList<>(listMetadata.size);
              for (int k = 0; k < listMetadata.size; k++) {
                list.add(DirectoryEntry.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              builder.results(list);
            } else {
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
      // build enforces the required list, so a message without a usable field 1 fails here instead
      // of yielding a reply with no results.
      return builder.build();
    }

    @Override
    public DirectorySearchReply read(Protocol protocol) throws IOException {
      // A fresh Builder keeps state from earlier reads out of this one.
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<DirectorySearchReply> {
    private List<DirectoryEntry> results;

    public Builder() {
    }

    public Builder(DirectorySearchReply struct) {
      // Copies the reference to the already read-only list, so a reply built from this builder
      // shares it.
      this.results = struct.results;
    }

    /**
     * Matching entries
     */
    public Builder results(List<DirectoryEntry> results) {
      // Rejects null at the call so the error points at the caller. An empty list is allowed.
      Objects.requireNonNull(results, "Required field 'results' cannot be null");
      this.results = results;
      return this;
    }

    @Override
    public DirectorySearchReply build() {
      if (results == null) {
        throw new IllegalStateException("Required field 'results' is missing");
      }

      return new DirectorySearchReply(this);
    }

    @Override
    public void reset() {
      // After this, build throws until results is set again.
      this.results = null;
    }
  }
}
