/*
 * Holds the single required string that the service's printFile call receives, and carries it
 * across two channels: the Thrift wire format through the nested adapter, and Android parcels
 * through writeToParcel and CREATOR. Instances come only from the Builder, from a protocol read,
 * or from a parcel. The Builder's checks mean a built request always has a non-null fileUrl. A
 * protocol read runs readStructBegin, then a field loop until STOP, then readStructEnd, then
 * build(), so a stream without field 1 fails instead of yielding a half-filled object.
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
 * Asks the service to prepare a file for printing.
 */
public final class MoodlePrintFileRequest2 implements Struct, Parcelable {
  /**
   * Handed to Parcel.readValue so it can resolve the classes of the values it reads back.
   */
  private static final ClassLoader CLASS_LOADER = MoodlePrintFileRequest2.class.getClassLoader();

  /**
   * URL of the file to print
   */
  public final String fileUrl;

  @SuppressWarnings("unchecked")
  private MoodlePrintFileRequest2(Parcel in) {
    // readValue reads the type tag that writeValue wrote before the value, so reads here must
    // match writeToParcel in order and count.
    this.fileUrl = (String) in.readValue(CLASS_LOADER);
  }

  private MoodlePrintFileRequest2(Builder builder) {
    this.fileUrl = builder.fileUrl;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<MoodlePrintFileRequest2> CREATOR = new Parcelable.Creator<MoodlePrintFileRequest2>() {
    @Override
    public MoodlePrintFileRequest2 createFromParcel(Parcel in) {
      return new MoodlePrintFileRequest2(in);
    }

    @Override
    public MoodlePrintFileRequest2[] newArray(int size) {
      return new MoodlePrintFileRequest2[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.fileUrl);
  }

  @Override
  public int describeContents() {
    // Zero because the parcel holds no file descriptors.
    return 0;
  }

  /**
   * One stateless instance shared by write() and by the client's PrintFileCall; each read makes a
   * fresh Builder unless one is passed in.
   */
  public static final Adapter<MoodlePrintFileRequest2, Builder> ADAPTER = new MoodlePrintFileRequest2Adapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof MoodlePrintFileRequest2)) {
      return false;
    }

    MoodlePrintFileRequest2 that = (MoodlePrintFileRequest2) o;
    // Reference equality handles the same string cheaply; otherwise String.equals compares the
    // content.
    return (this.fileUrl == that.fileUrl || this.fileUrl.equals(that.fileUrl));
  }

  @Override
  public int hashCode() {
    // Mixes the field's hash into a fixed seed by XOR and then multiplication, so equal fileUrl
    // values give equal hashes, as equals requires.
    int hashCode = 16777619;
    hashCode ^= this.fileUrl.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "MoodlePrintFileRequest2{"
        + "fileUrl=" + this.fileUrl
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class MoodlePrintFileRequest2Adapter implements Adapter<MoodlePrintFileRequest2, Builder> {
    @Override
    public void write(Protocol protocol, MoodlePrintFileRequest2 struct) throws IOException {
      protocol.writeStructBegin("MoodlePrintFileRequest2");
      // Id 1 and type STRING must match case 1 in read; otherwise a reader skips the value and
      // build() fails.
      protocol.writeFieldBegin("fileUrl", 1, TType.STRING);
      protocol.writeString(struct.fileUrl);
      protocol.writeFieldEnd();
      // The STOP marker is what ends the reader's field loop.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodlePrintFileRequest2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            // A field 1 of any other type is skipped like an unknown field, which leaves fileUrl
            // unset.
            if (field.typeId == TType.STRING) {
              builder.fileUrl(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          // Unknown ids are skipped, so a peer that writes extra fields can still be read.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if no string field 1 was seen.
      return builder.build();
    }

    @Override
    public MoodlePrintFileRequest2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<MoodlePrintFileRequest2> {
    private String fileUrl;

    public Builder() {
    }

    public Builder(MoodlePrintFileRequest2 struct) {
      this.fileUrl = struct.fileUrl;
    }

    /**
     * URL of the file to print
     */
    public Builder fileUrl(String fileUrl) {
      // Rejects null at once, so fileUrl can be null at build() only if it was never set.
      Objects.requireNonNull(fileUrl, "Required field 'fileUrl' cannot be null");
      this.fileUrl = fileUrl;
      return this;
    }

    @Override
    public MoodlePrintFileRequest2 build() {
      if (fileUrl == null) {
        throw new IllegalStateException("Required field 'fileUrl' is missing");
      }

      return new MoodlePrintFileRequest2(this);
    }

    @Override
    public void reset() {
      // Lets the builder be reused; the next build() fails until fileUrl is set again.
      this.fileUrl = null;
    }
  }
}
