/*
 * Describes one kind of widget a plugin offers, with a required id, type and name and an optional
 * variant. Builder checks the three required fields in build. ADAPTER.read fills a fresh Builder
 * from the wire and ends in build, so a struct missing any of fields 1, 2 or 4 throws. Parcelable
 * carries the four strings in a fixed order that the Parcel constructor reads back. equals and
 * hashCode dereference the required fields directly, relying on build having rejected nulls.
 */
package org.valrivik.plugin.dashboard.thrift;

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
 * One kind of widget that a plugin offers.
 */
public final class DashboardWidgetTemplate implements Struct, Parcelable {
  /**
   * Passed to readValue so the parcel resolves classes through this class's loader.
   */
  private static final ClassLoader CLASS_LOADER = DashboardWidgetTemplate.class.getClassLoader();

  /**
   * Id of the template, unique over all plugins
   */
  public final String id;

  /**
   * LIST, PICTURE, BALANCE or BUTTONS
   */
  public final String type;

  /**
   * Variant whose dashboard service gives the data
   */
  public final String variant;

  /**
   * Name shown in the edit menu
   */
  public final String name;

  /**
   * Reads the fields in the order writeToParcel writes them.
   */
  private DashboardWidgetTemplate(Parcel in) {
    // The read order must match writeToParcel. This path does not run Builder.build, so the
    // required-field checks are not applied.
    this.id = (String) in.readValue(CLASS_LOADER);
    this.type = (String) in.readValue(CLASS_LOADER);
    this.variant = (String) in.readValue(CLASS_LOADER);
    this.name = (String) in.readValue(CLASS_LOADER);
  }

  private DashboardWidgetTemplate(Builder builder) {
    this.id = builder.id;
    this.type = builder.type;
    this.variant = builder.variant;
    this.name = builder.name;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<DashboardWidgetTemplate> CREATOR = new Parcelable.Creator<DashboardWidgetTemplate>() {
    @Override
    public DashboardWidgetTemplate createFromParcel(Parcel in) {
      return new DashboardWidgetTemplate(in);
    }

    @Override
    public DashboardWidgetTemplate[] newArray(int size) {
      return new DashboardWidgetTemplate[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // id, type, variant, name is the parcel format; a new field must take the same slot here and
    // in the Parcel constructor.
    out.writeValue(this.id);
    out.writeValue(this.type);
    out.writeValue(this.variant);
    out.writeValue(this.name);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<DashboardWidgetTemplate, Builder> ADAPTER = new DashboardWidgetTemplateAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof DashboardWidgetTemplate)) {
      return false;
    }

    DashboardWidgetTemplate that = (DashboardWidgetTemplate) o;
    // The three required fields are compared without null checks. variant alone is optional and
    // matches when both sides are null.
    return (this.id == that.id || this.id.equals(that.id))
        && (this.type == that.type || this.type.equals(that.type))
        && (this.variant == that.variant || (this.variant != null && this.variant.equals(that.variant)))
        && (this.name == that.name || this.name.equals(that.name));
  }

  @Override
  public int hashCode() {
    // Same seed, XOR and multiply per field as the other structs here. A null variant XORs in 0
    // but still takes its multiply, so name stays in its own position.
    int hashCode = 16777619;
    hashCode ^= this.id.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.type.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (variant == null) ? 0 : this.variant.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.name.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "DashboardWidgetTemplate{"
        + "id=" + this.id + ", "
        + "type=" + this.type + ", "
        + "variant=" + this.variant + ", "
        + "name=" + this.name
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class DashboardWidgetTemplateAdapter implements Adapter<DashboardWidgetTemplate, Builder> {
    @Override
    public void write(Protocol protocol, DashboardWidgetTemplate struct) throws IOException {
      protocol.writeStructBegin("DashboardWidgetTemplate");
      // id and type are written without a null check, since build guarantees them.
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("type", 2, TType.STRING);
      protocol.writeString(struct.type);
      protocol.writeFieldEnd();
      // variant is omitted when null, so the field-3 header appears only for templates that set
      // it.
      if (struct.variant != null) {
        protocol.writeFieldBegin("variant", 3, TType.STRING);
        protocol.writeString(struct.variant);
        protocol.writeFieldEnd();
      }
      // name follows variant so field ids go out in ascending order; the reader accepts them in
      // any order.
      protocol.writeFieldBegin("name", 4, TType.STRING);
      protocol.writeString(struct.name);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DashboardWidgetTemplate read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Loops until STOP; a repeated id overwrites the earlier value in the builder.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              // A field 1 that is not STRING is skipped, leaving id unset so build throws.
              builder.id(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              builder.type(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.STRING) {
              // variant is the one field read here whose absence build allows.
              builder.variant(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 4:
            if (field.typeId == TType.STRING) {
              builder.name(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          // Unknown ids are skipped by type so the stream stays on the next field header.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // build checks id, type and name in that order. For a struct holding only name, the message
      // reports id missing first.
      return builder.build();
    }

    @Override
    public DashboardWidgetTemplate read(Protocol protocol) throws IOException {
      // A fresh Builder per call, so values never carry from one template to the next.
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<DashboardWidgetTemplate> {
    private String id;

    private String type;

    private String variant;

    private String name;

    public Builder() {
    }

    /**
     * Copies an existing template's values so some can be changed before building a new one.
     */
    public Builder(DashboardWidgetTemplate struct) {
      this.id = struct.id;
      this.type = struct.type;
      this.variant = struct.variant;
      this.name = struct.name;
    }

    /**
     * Id of the template, unique over all plugins
     */
    public Builder id(String id) {
      // The required setters refuse null, so id, type and name can only be cleared with reset.
      Objects.requireNonNull(id, "Required field 'id' cannot be null");
      this.id = id;
      return this;
    }

    /**
     * LIST, PICTURE, BALANCE or BUTTONS
     */
    public Builder type(String type) {
      // Any non-null string is accepted; the four names in the comment above are not checked here.
      Objects.requireNonNull(type, "Required field 'type' cannot be null");
      this.type = type;
      return this;
    }

    /**
     * Variant whose dashboard service gives the data
     */
    public Builder variant(String variant) {
      // Accepts null, which keeps field 3 off the wire on write.
      this.variant = variant;
      return this;
    }

    /**
     * Name shown in the edit menu
     */
    public Builder name(String name) {
      Objects.requireNonNull(name, "Required field 'name' cannot be null");
      this.name = name;
      return this;
    }

    @Override
    public DashboardWidgetTemplate build() {
      // Runs before construction, so this path never creates a template with a null required
      // field.
      if (id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }

      if (type == null) {
        throw new IllegalStateException("Required field 'type' is missing");
      }

      if (name == null) {
        throw new IllegalStateException("Required field 'name' is missing");
      }

      return new DashboardWidgetTemplate(this);
    }

    @Override
    public void reset() {
      // After reset, build fails on id until the required fields are set again.
      this.id = null;
      this.type = null;
      this.variant = null;
      this.name = null;
    }
  }
}
