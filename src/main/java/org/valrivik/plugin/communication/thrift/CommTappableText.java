/*
 * Holds a required display text and an optional URL, convertible to and from the Thrift wire
 * format by its adapter and to and from an Android Parcel. The writer always emits text as field 1
 * and emits url as field 2 only when it is set. The reader fills a Builder and skips unknown or
 * mistyped fields, and build rejects a result without text. Equality, hashing and toString all
 * treat a null url as a value of its own, distinct from any string.
 */
package org.valrivik.plugin.communication.thrift;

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

/**
 * A banner text; a tap opens its URL, if any.
 */
public final class CommTappableText implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = CommTappableText.class.getClassLoader();

  public final String text;

  public final String url;

  /**
   * Reads text then url, the same order writeToParcel writes them; changing one order without the
   * other swaps the two strings.
   */
  private CommTappableText(Parcel in) {
    this.text = (String) in.readValue(CLASS_LOADER);
    this.url = (String) in.readValue(CLASS_LOADER);
  }

  private CommTappableText(Builder builder) {
    this.text = builder.text;
    this.url = builder.url;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<CommTappableText> CREATOR = new Parcelable.Creator<CommTappableText>() {
    @Override
    public CommTappableText createFromParcel(Parcel in) {
      return new CommTappableText(in);
    }

    @Override
    public CommTappableText[] newArray(int size) {
      return new CommTappableText[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // writeValue records null as a tagged null, so a missing url comes back as null.
    out.writeValue(this.text);
    out.writeValue(this.url);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<CommTappableText, Builder> ADAPTER = new CommTappableTextAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof CommTappableText)) {
      return false;
    }

    CommTappableText that = (CommTappableText) o;
    // text is compared without a null check since build requires it. url matches when both are
    // null or both are equal strings.
    return (this.text == that.text || this.text.equals(that.text))
        && (this.url == that.url || (this.url != null && this.url.equals(that.url)));
  }

  @Override
  public int hashCode() {
    // Worked case: with url null, the second step XORs in 0, so the result depends only on text
    // and the two fixed constants.
    int hashCode = 16777619;
    hashCode ^= this.text.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (url == null) ? 0 : this.url.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "CommTappableText{"
        + "text=" + this.text + ", "
        + "url=" + this.url
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class CommTappableTextAdapter implements Adapter<CommTappableText, Builder> {
    @Override
    public void write(Protocol protocol, CommTappableText struct) throws IOException {
      protocol.writeStructBegin("CommTappableText");
      protocol.writeFieldBegin("text", 1, TType.STRING);
      protocol.writeString(struct.text);
      protocol.writeFieldEnd();
      // url is left out when null; a reader then never calls builder.url, and url stays null.
      if (struct.url != null) {
        protocol.writeFieldBegin("url", 2, TType.STRING);
        protocol.writeString(struct.url);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommTappableText read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        // Reads fields until STOP. Unknown ids, and ids 1 or 2 with a non-string type, are
        // skipped; a repeated text or url field replaces the earlier value.
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              builder.text(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              builder.url(protocol.readString());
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
      // Fails with IllegalStateException if no string field 1 was read, even when a url was.
      return builder.build();
    }

    @Override
    public CommTappableText read(Protocol protocol) throws IOException {
      // Starts from an empty Builder so a url from an earlier read cannot carry over.
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<CommTappableText> {
    private String text;

    private String url;

    public Builder() {
    }

    /**
     * Copies both fields so a variant, for example the same text with another url, can be built
     * without touching the original.
     */
    public Builder(CommTappableText struct) {
      this.text = struct.text;
      this.url = struct.url;
    }

    /**
     * Required setter: null is rejected here instead of at build.
     */
    public Builder text(String text) {
      if (text == null) {
        throw new NullPointerException("Required field 'text' cannot be null");
      }
      this.text = text;
      return this;
    }

    /**
     * Accepts null, so a copy can drop its URL.
     */
    public Builder url(String url) {
      this.url = url;
      return this;
    }

    @Override
    public CommTappableText build() {
      // Only text is required; an instance with text but no url is valid.
      if (this.text == null) {
        throw new IllegalStateException("Required field 'text' is missing");
      }
      return new CommTappableText(this);
    }

    @Override
    public void reset() {
      // Clears both fields so the Builder can be reused.
      this.text = null;
      this.url = null;
    }
  }
}
