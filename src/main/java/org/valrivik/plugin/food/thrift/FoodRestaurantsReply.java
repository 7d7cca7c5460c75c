/*
 * Holds one restaurant list reply that travels over Thrift and between Android components as a
 * Parcelable. The adapter's read loop fills a Builder with the list, reading each element through
 * FoodRestaurant.ADAPTER, and with the picture style, converted from its wire integer by
 * findByValue. build then wraps the list read-only. Writing mirrors reading: the list is field 1,
 * and the style is field 2 only when set.
 */
package org.valrivik.plugin.food.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The restaurant list: the restaurants (required, in the server's order) and how their pictures
 * are shown (optional; null shows none).
 */
@SuppressWarnings({"unused", "MismatchedReadAndWriteOfArray"})
public final class FoodRestaurantsReply implements Struct, Parcelable {
  // Loader handed to readValue so the parcelled list and its FoodRestaurant elements can be
  // rebuilt.
  private static final ClassLoader CLASS_LOADER = FoodRestaurantsReply.class.getClassLoader();

  public static final Parcelable.Creator<FoodRestaurantsReply> CREATOR = new Parcelable.Creator<FoodRestaurantsReply>() {
    public FoodRestaurantsReply createFromParcel(Parcel parcel) {
      return new FoodRestaurantsReply(parcel);
    }

    public FoodRestaurantsReply[] newArray(int size) {
      return new FoodRestaurantsReply[size];
    }
  };

  public static final Adapter<FoodRestaurantsReply, Builder> ADAPTER = new FoodRestaurantsReplyAdapter();

  public final List<FoodRestaurant> restaurants;

  public final FoodPictureStyle pictureStyle;

  // Reads the list and style in the order writeToParcel wrote them. The list from this path is not
  // wrapped with unmodifiableList.
  private FoodRestaurantsReply(Parcel in) {
    this.restaurants = (List<FoodRestaurant>) in.readValue(CLASS_LOADER);
    this.pictureStyle = (FoodPictureStyle) in.readValue(CLASS_LOADER);
  }

  private FoodRestaurantsReply(Builder builder) {
    // Wraps the builder's list read-only without copying it. A caller must therefore not change
    // that list after building, or the reply changes with it.
    this.restaurants = Collections.unmodifiableList(builder.restaurants);
    this.pictureStyle = builder.pictureStyle;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.restaurants);
    dest.writeValue(this.pictureStyle);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof FoodRestaurantsReply)) return false;
    FoodRestaurantsReply that = (FoodRestaurantsReply) other;
    // Compares the lists element by element through FoodRestaurant.equals; pictureStyle may be
    // null on both sides.
    return (this.restaurants == that.restaurants || this.restaurants.equals(that.restaurants))
        && (this.pictureStyle == that.pictureStyle || (this.pictureStyle != null && this.pictureStyle.equals(that.pictureStyle)));
  }

  @Override
  public int hashCode() {
    // Mixes the list hash and the style hash (0 when null) by xor, then multiply, wrapping on
    // overflow, so equal replies hash alike.
    int result = 16777619;
    result ^= restaurants.hashCode();
    result *= 0x811c9dc5;
    result ^= (pictureStyle == null ? 0 : this.pictureStyle.hashCode());
    result *= 0x811c9dc5;
    return result;
  }

  @Override
  public String toString() {
    return "FoodRestaurantsReply{"
        + "restaurants=" + restaurants
        + ", pictureStyle=" + pictureStyle
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  public static final class Builder implements StructBuilder<FoodRestaurantsReply> {
    private List<FoodRestaurant> restaurants;

    private FoodPictureStyle pictureStyle;

    public Builder() {
    }

    public Builder(FoodRestaurantsReply struct) {
      // Copies the reference, so the new builder shares the reply's read-only list.
      this.restaurants = struct.restaurants;
      this.pictureStyle = struct.pictureStyle;
    }

    public Builder restaurants(List<FoodRestaurant> restaurants) {
      // Rejects null at once; build separately covers a list that was never set.
      if (restaurants == null) {
        throw new NullPointerException("Required field 'restaurants' cannot be null");
      }
      this.restaurants = restaurants;
      return this;
    }

    public Builder pictureStyle(FoodPictureStyle pictureStyle) {
      this.pictureStyle = pictureStyle;
      return this;
    }

    @Override
    public FoodRestaurantsReply build() {
      // restaurants is the only required field; pictureStyle may stay null.
      if (restaurants == null) {
        throw new IllegalStateException("Required field 'restaurants' is missing");
      }
      return new FoodRestaurantsReply(this);
    }

    @Override
    public void reset() {
      // Clears both fields, so build fails until restaurants is set again.
      this.restaurants = null;
      this.pictureStyle = null;
    }
  }

  private static final class FoodRestaurantsReplyAdapter implements Adapter<FoodRestaurantsReply, Builder> {
    @Override
    public void write(Protocol protocol, FoodRestaurantsReply struct) throws IOException {
      protocol.writeStructBegin("FoodRestaurantsReply");
      // The list is always written, even when empty, with its element type and size first so the
      // reader can presize.
      protocol.writeFieldBegin("restaurants", 1, TType.LIST);
      protocol.writeListBegin(TType.STRUCT, struct.restaurants.size());
      for (FoodRestaurant _iter0 : struct.restaurants) {
        FoodRestaurant.ADAPTER.write(protocol, _iter0);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      // A null style is simply not written, which the reader turns back into null.
      if (struct.pictureStyle != null) {
        protocol.writeFieldBegin("pictureStyle", 2, TType.I32);
        protocol.writeI32(struct.pictureStyle.value);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public FoodRestaurantsReply read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Reads fields until STOP. Unknown ids, and known ids with an unexpected type, are skipped.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata = protocol.readListBegin();
              // Presizes from the declared count and reads exactly that many restaurants. Any
              // element lacking id or name aborts the whole read.
              List<FoodRestaurant> _list0 = new ArrayList<>(listMetadata.size);
              for (int _i0 = 0; _i0 < listMetadata.size; ++_i0) {
                _list0.add(FoodRestaurant.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              builder.restaurants(_list0);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.I32) {
              int value = protocol.readI32();
              // An unknown number such as 3 aborts the whole read with a protocol error instead of
              // leaving the style null.
              FoodPictureStyle pictureStyle = FoodPictureStyle.findByValue(value);
              if (pictureStyle == null) {
                throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type FoodPictureStyle: " + value);
              }
              builder.pictureStyle(pictureStyle);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Fails with IllegalStateException if field 1 never arrived as a LIST.
      return builder.build();
    }

    @Override
    public FoodRestaurantsReply read(Protocol protocol) throws IOException {
      // Uses a fresh Builder per read, so nothing carries over between replies.
      return read(protocol, new Builder());
    }
  }
}
