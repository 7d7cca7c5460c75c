/*
 * Immutable Thrift reply about one account: its status, balance and transaction history, the
 * user's other accounts, server-sent buttons and links, and the directory used to search transfer
 * recipients. Only status is required; every other field may be null, and the Thrifty adapter
 * writes a field only when it is set. Instances come from a Builder, from the Parcel constructor
 * through CREATOR, or from ADAPTER.read, which decodes nested CamiproTransaction, CamiproAccount
 * and CamiproButton structs through their own adapters. writeToParcel and the Parcel constructor
 * must list fields in the same order, and field ids 1 to 12 in the adapter fix the wire format.
 */
package org.valrivik.plugin.camipro.thrift;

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
import java.util.Objects;

/**
 * An account with its balance and history, and the user's other accounts.
 */
public final class CamiproAccountReply implements Struct, Parcelable {
  /**
   * Class loader given to readValue so nested values and list items can be rebuilt from a parcel.
   */
  private static final ClassLoader CLASS_LOADER = CamiproAccountReply.class.getClassLoader();

  /**
   * Outcome
   */
  public final CamiproStatus status;

  /**
   * The account answered for
   */
  public final String accountId;

  /**
   * Current balance
   */
  public final Double balance;

  /**
   * Latest transactions, newest first
   */
  public final List<CamiproTransaction> transactions;

  /**
   * All the user's accounts
   */
  public final List<CamiproAccount> allAccounts;

  /**
   * Extra buttons from the server
   */
  public final List<CamiproButton> additionalButtons;

  /**
   * Notification settings page
   */
  public final String notifSettingsButtonUrl;

  /**
   * Statistics page
   */
  public final String statsButtonUrl;

  /**
   * Recharge page replacing the in-app one
   */
  public final String rechargeButtonOverrideUrl;

  /**
   * Transfer page replacing the in-app one
   */
  public final String transferOverrideUrl;

  /**
   * Directory searched for transfer recipients
   */
  public final String transferRecipientSearchDirectoryId;

  /**
   * Variant of the directory plugin searched for recipients
   */
  public final String transferRecipientSearchDirectoryVariant;

  /**
   * Unchecked casts: the element types match only as long as writeToParcel keeps writing these
   * fields in this exact order.
   */
  @SuppressWarnings("unchecked")
  private CamiproAccountReply(Parcel in) {
    // Each readValue pairs with one writeValue in writeToParcel; inserting, removing or reordering
    // a field on one side alone shifts every later field.
    this.status = (CamiproStatus) in.readValue(CLASS_LOADER);
    this.accountId = (String) in.readValue(CLASS_LOADER);
    // balance is read as a boxed Double, so a reply without a balance keeps null rather than 0.0.
    this.balance = (Double) in.readValue(CLASS_LOADER);
    this.transactions = (List<CamiproTransaction>) in.readValue(CLASS_LOADER);
    this.allAccounts = (List<CamiproAccount>) in.readValue(CLASS_LOADER);
    this.additionalButtons = (List<CamiproButton>) in.readValue(CLASS_LOADER);
    this.notifSettingsButtonUrl = (String) in.readValue(CLASS_LOADER);
    this.statsButtonUrl = (String) in.readValue(CLASS_LOADER);
    this.rechargeButtonOverrideUrl = (String) in.readValue(CLASS_LOADER);
    this.transferOverrideUrl = (String) in.readValue(CLASS_LOADER);
    this.transferRecipientSearchDirectoryId = (String) in.readValue(CLASS_LOADER);
    this.transferRecipientSearchDirectoryVariant = (String) in.readValue(CLASS_LOADER);
  }

  /**
   * Scalar fields are copied as is; only the three lists are wrapped.
   */
  private CamiproAccountReply(Builder builder) {
    this.status = builder.status;
    this.accountId = builder.accountId;
    this.balance = builder.balance;
    // Lists are wrapped, not copied, so the struct can't change them, but a list the caller keeps
    // and later changes would still show through; pass lists that won't change after build().
    this.transactions = builder.transactions == null ? null : Collections.unmodifiableList(builder.transactions);
    this.allAccounts = builder.allAccounts == null ? null : Collections.unmodifiableList(builder.allAccounts);
    this.additionalButtons = builder.additionalButtons == null ? null : Collections.unmodifiableList(builder.additionalButtons);
    this.notifSettingsButtonUrl = builder.notifSettingsButtonUrl;
    this.statsButtonUrl = builder.statsButtonUrl;
    this.rechargeButtonOverrideUrl = builder.rechargeButtonOverrideUrl;
    this.transferOverrideUrl = builder.transferOverrideUrl;
    this.transferRecipientSearchDirectoryId = builder.transferRecipientSearchDirectoryId;
    this.transferRecipientSearchDirectoryVariant = builder.transferRecipientSearchDirectoryVariant;
  }

  /**
   * CREATOR lets Android rebuild a reply from a parcel through the Parcel constructor.
   */
  @SuppressWarnings("unused")
  public static final Parcelable.Creator<CamiproAccountReply> CREATOR = new Parcelable.Creator<CamiproAccountReply>() {
    @Override
    public CamiproAccountReply createFromParcel(Parcel in) {
      return new CamiproAccountReply(in);
    }

    @Override
    public CamiproAccountReply[] newArray(int size) {
      return new CamiproAccountReply[size];
    }
  };

  /**
   * Same order as the Parcel constructor reads.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Same order as the Parcel constructor; a null field is written as a null value and read back
    // as null.
    out.writeValue(this.status);
    out.writeValue(this.accountId);
    out.writeValue(this.balance);
    out.writeValue(this.transactions);
    out.writeValue(this.allAccounts);
    out.writeValue(this.additionalButtons);
    out.writeValue(this.notifSettingsButtonUrl);
    out.writeValue(this.statsButtonUrl);
    out.writeValue(this.rechargeButtonOverrideUrl);
    out.writeValue(this.transferOverrideUrl);
    out.writeValue(this.transferRecipientSearchDirectoryId);
    out.writeValue(this.transferRecipientSearchDirectoryVariant);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Stateless, shared adapter used by write() below; reads go through ADAPTER.read.
   */
  public static final Adapter<CamiproAccountReply, Builder> ADAPTER = new CamiproAccountReplyAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof CamiproAccountReply)) {
      return false;
    }

    CamiproAccountReply that = (CamiproAccountReply) o;
    // status is compared without a null check because build() requires it; every other field is
    // null-safe, two nulls counting as equal.
    return (this.status == that.status || this.status.equals(that.status))
        && (this.accountId == that.accountId || (this.accountId != null && this.accountId.equals(that.accountId)))
        && (this.balance == that.balance || (this.balance != null && this.balance.equals(that.balance)))
        && (this.transactions == that.transactions || (this.transactions != null && this.transactions.equals(that.transactions)))
        && (this.allAccounts == that.allAccounts || (this.allAccounts != null && this.allAccounts.equals(that.allAccounts)))
        && (this.additionalButtons == that.additionalButtons || (this.additionalButtons != null && this.additionalButtons.equals(that.additionalButtons)))
        && (this.notifSettingsButtonUrl == that.notifSettingsButtonUrl || (this.notifSettingsButtonUrl != null && this.notifSettingsButtonUrl.equals(that.notifSettingsButtonUrl)))
        && (this.statsButtonUrl == that.statsButtonUrl || (this.statsButtonUrl != null && this.statsButtonUrl.equals(that.statsButtonUrl)))
        && (this.rechargeButtonOverrideUrl == that.rechargeButtonOverrideUrl || (this.rechargeButtonOverrideUrl != null && this.rechargeButtonOverrideUrl.equals(that.rechargeButtonOverrideUrl)))
        && (this.transferOverrideUrl == that.transferOverrideUrl || (this.transferOverrideUrl != null && this.transferOverrideUrl.equals(that.transferOverrideUrl)))
        && (this.transferRecipientSearchDirectoryId == that.transferRecipientSearchDirectoryId || (this.transferRecipientSearchDirectoryId != null && this.transferRecipientSearchDirectoryId.equals(that.transferRecipientSearchDirectoryId)))
        && (this.transferRecipientSearchDirectoryVariant == that.transferRecipientSearchDirectoryVariant || (this.transferRecipientSearchDirectoryVariant != null && this.transferRecipientSearchDirectoryVariant.equals(that.transferRecipientSearchDirectoryVariant)));
  }

  @Override
  public int hashCode() {
    // Same mixing step per field, XOR then multiply; a null field contributes 0 but still gets the
    // multiply, so position keeps counting: a reply with only statsButtonUrl set to some string
    // hashes differently from one with only notifSettingsButtonUrl set to that string.
    int hashCode = 16777619;
    // Dereferenced directly, relying on build() to guarantee a non-null status.
    hashCode ^= this.status.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (accountId == null) ? 0 : this.accountId.hashCode();
    hashCode *= 0x811c9dc5;
    // Double.hashCode works on the bit pattern, so 0.0 and -0.0 hash differently, matching the
    // Double.equals used above.
    hashCode ^= (balance == null) ? 0 : this.balance.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (transactions == null) ? 0 : this.transactions.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (allAccounts == null) ? 0 : this.allAccounts.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (additionalButtons == null) ? 0 : this.additionalButtons.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (notifSettingsButtonUrl == null) ? 0 : this.notifSettingsButtonUrl.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (statsButtonUrl == null) ? 0 : this.statsButtonUrl.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (rechargeButtonOverrideUrl == null) ? 0 : this.rechargeButtonOverrideUrl.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (transferOverrideUrl == null) ? 0 : this.transferOverrideUrl.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (transferRecipientSearchDirectoryId == null) ? 0 : this.transferRecipientSearchDirectoryId.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (transferRecipientSearchDirectoryVariant == null) ? 0 : this.transferRecipientSearchDirectoryVariant.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    // Prints every field, nulls as the text null, including the full transaction and account
    // lists.
    return "CamiproAccountReply{"
        + "status=" + this.status + ", "
        + "accountId=" + this.accountId + ", "
        + "balance=" + this.balance + ", "
        + "transactions=" + this.transactions + ", "
        + "allAccounts=" + this.allAccounts + ", "
        + "additionalButtons=" + this.additionalButtons + ", "
        + "notifSettingsButtonUrl=" + this.notifSettingsButtonUrl + ", "
        + "statsButtonUrl=" + this.statsButtonUrl + ", "
        + "rechargeButtonOverrideUrl=" + this.rechargeButtonOverrideUrl + ", "
        + "transferOverrideUrl=" + this.transferOverrideUrl + ", "
        + "transferRecipientSearchDirectoryId=" + this.transferRecipientSearchDirectoryId + ", "
        + "transferRecipientSearchDirectoryVariant=" + this.transferRecipientSearchDirectoryVariant
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    // Delegates to ADAPTER so writing goes through the single encoding of field ids and types.
    ADAPTER.write(protocol, this);
  }

  private static final class CamiproAccountReplyAdapter implements Adapter<CamiproAccountReply, Builder> {
    @Override
    public void write(Protocol protocol, CamiproAccountReply struct) throws IOException {
      // Write order follows field ids 1 to 12; status is written unconditionally, every optional
      // field only when non-null.
      protocol.writeStructBegin("CamiproAccountReply");
      // Field id 1 with wire type I32 must match case 1 in read.
      protocol.writeFieldBegin("status", 1, TType.I32);
      // The enum goes on the wire as its numeric value, which read maps back with
      // CamiproStatus.findByValue.
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      // A null optional field is omitted entirely, so a reader leaves it null rather than seeing
      // an empty value.
      if (struct.accountId != null) {
        protocol.writeFieldBegin("accountId", 2, TType.STRING);
        protocol.writeString(struct.accountId);
        protocol.writeFieldEnd();
      }
      if (struct.balance != null) {
        protocol.writeFieldBegin("balance", 3, TType.DOUBLE);
        // Unboxed here, which the null check above makes possible.
        protocol.writeDouble(struct.balance);
        protocol.writeFieldEnd();
      }
      if (struct.transactions != null) {
        protocol.writeFieldBegin("transactions", 4, TType.LIST);
        // Element type and count come first, then each transaction through CamiproTransaction's
        // own adapter; an empty list is still written, with size 0, unlike a null one.
        protocol.writeListBegin(TType.STRUCT, struct.transactions.size());
        for (CamiproTransaction item : struct.transactions) {
          CamiproTransaction.ADAPTER.write(protocol, item);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      // Same list encoding as transactions, with CamiproAccount elements.
      if (struct.allAccounts != null) {
        protocol.writeFieldBegin("allAccounts", 5, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.allAccounts.size());
        for (CamiproAccount item : struct.allAccounts) {
          CamiproAccount.ADAPTER.write(protocol, item);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      // Same list encoding as transactions, with CamiproButton elements.
      if (struct.additionalButtons != null) {
        protocol.writeFieldBegin("additionalButtons", 6, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.additionalButtons.size());
        for (CamiproButton item : struct.additionalButtons) {
          CamiproButton.ADAPTER.write(protocol, item);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.notifSettingsButtonUrl != null) {
        protocol.writeFieldBegin("notifSettingsButtonUrl", 7, TType.STRING);
        protocol.writeString(struct.notifSettingsButtonUrl);
        protocol.writeFieldEnd();
      }
      if (struct.statsButtonUrl != null) {
        protocol.writeFieldBegin("statsButtonUrl", 8, TType.STRING);
        protocol.writeString(struct.statsButtonUrl);
        protocol.writeFieldEnd();
      }
      if (struct.rechargeButtonOverrideUrl != null) {
        protocol.writeFieldBegin("rechargeButtonOverrideUrl", 9, TType.STRING);
        protocol.writeString(struct.rechargeButtonOverrideUrl);
        protocol.writeFieldEnd();
      }
      if (struct.transferOverrideUrl != null) {
        protocol.writeFieldBegin("transferOverrideUrl", 10, TType.STRING);
        protocol.writeString(struct.transferOverrideUrl);
        protocol.writeFieldEnd();
      }
      if (struct.transferRecipientSearchDirectoryId != null) {
        protocol.writeFieldBegin("transferRecipientSearchDirectoryId", 11, TType.STRING);
        protocol.writeString(struct.transferRecipientSearchDirectoryId);
        protocol.writeFieldEnd();
      }
      if (struct.transferRecipientSearchDirectoryVariant != null) {
        protocol.writeFieldBegin("transferRecipientSearchDirectoryVariant", 12, TType.STRING);
        protocol.writeString(struct.transferRecipientSearchDirectoryVariant);
        protocol.writeFieldEnd();
      }
      // The STOP marker ends the struct; read loops until it sees it.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproAccountReply read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        // Each case checks the wire type first; a known id with an unexpected type is skipped
        // rather than failing the read, leaving that field unset.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              int value = protocol.readI32();
              // findByValue returns null for a number with no matching constant, which is turned
              // into a protocol error instead of a null status.
              CamiproStatus status = CamiproStatus.findByValue(value);
              if (status == null) {
                // The read fails as a whole here, so a reply carrying an unknown status cannot be
                // decoded at all.
                throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type CamiproStatus: " + value);
              }
              // Only reached with a known enum constant, so status is never null when set from the
              // wire.
              builder.status(status);
            } else {
              // Skipping a mistyped status leaves it unset, so build() at the end throws
              // IllegalStateException.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              builder.accountId(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.DOUBLE) {
              // A DOUBLE on the wire is boxed into balance; a field 3 sent with another type is
              // skipped and balance stays null.
              builder.balance(protocol.readDouble());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 4:
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata = protocol.readListBegin();
              // Presized from the element count sent on the wire, then filled with exactly that
              // many transactions.
              List<CamiproTransaction> list = new ArrayList<>(listMetadata.size);
              for (int k = 0; k < listMetadata.size; k++) {
                list.add(CamiproTransaction.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              // The builder gets a plain ArrayList; the constructor wraps it as unmodifiable in
              // build().
              builder.transactions(list);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 5:
            // Same list decoding as case 4, for the user's accounts.
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata = protocol.readListBegin();
              List<CamiproAccount> list = new ArrayList<>(listMetadata.size);
              for (int k = 0; k < listMetadata.size; k++) {
                list.add(CamiproAccount.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              builder.allAccounts(list);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 6:
            // Same list decoding, for the extra buttons.
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata = protocol.readListBegin();
              List<CamiproButton> list = new ArrayList<>(listMetadata.size);
              for (int k = 0; k < listMetadata.size; k++) {
                list.add(CamiproButton.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              builder.additionalButtons(list);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 7:
            if (field.typeId == TType.STRING) {
              builder.notifSettingsButtonUrl(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 8:
            if (field.typeId == TType.STRING) {
              builder.statsButtonUrl(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 9:
            if (field.typeId == TType.STRING) {
              builder.rechargeButtonOverrideUrl(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 10:
            if (field.typeId == TType.STRING) {
              builder.transferOverrideUrl(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 11:
            if (field.typeId == TType.STRING) {
              builder.transferRecipientSearchDirectoryId(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          // Field 12 is the last known id; anything higher falls to default.
          case 12:
            if (field.typeId == TType.STRING) {
              builder.transferRecipientSearchDirectoryVariant(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          // Unknown field ids are skipped, so a reply with fields beyond 12 still decodes.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Example: fields 1 (I32 status), 3 (DOUBLE 12.5) and an unknown 13 give a reply with that
      // status and balance 12.5; 13 is skipped and every other field stays null. Without field 1,
      // build() throws.
      return builder.build();
    }

    @Override
    public CamiproAccountReply read(Protocol protocol) throws IOException {
      // Starts from an empty Builder, so any field absent on the wire is null.
      return read(protocol, new Builder());
    }
  }

  /**
   * Mutable counterpart of the reply; only status must be set before build(), and list setters
   * keep the given list as is.
   */
  public static final class Builder implements StructBuilder<CamiproAccountReply> {
    /**
     * Builder fields mirror the struct one to one, all null until set.
     */
    private CamiproStatus status;

    private String accountId;

    private Double balance;

    private List<CamiproTransaction> transactions;

    private List<CamiproAccount> allAccounts;

    private List<CamiproButton> additionalButtons;

    private String notifSettingsButtonUrl;

    private String statsButtonUrl;

    private String rechargeButtonOverrideUrl;

    private String transferOverrideUrl;

    private String transferRecipientSearchDirectoryId;

    private String transferRecipientSearchDirectoryVariant;

    public Builder() {
    }

    /**
     * Copies field references from an existing reply, so lists of a built reply arrive here
     * already unmodifiable; replace a list rather than changing it in place.
     */
    public Builder(CamiproAccountReply struct) {
      this.status = struct.status;
      this.accountId = struct.accountId;
      this.balance = struct.balance;
      this.transactions = struct.transactions;
      this.allAccounts = struct.allAccounts;
      this.additionalButtons = struct.additionalButtons;
      this.notifSettingsButtonUrl = struct.notifSettingsButtonUrl;
      this.statsButtonUrl = struct.statsButtonUrl;
      this.rechargeButtonOverrideUrl = struct.rechargeButtonOverrideUrl;
      this.transferOverrideUrl = struct.transferOverrideUrl;
      this.transferRecipientSearchDirectoryId = struct.transferRecipientSearchDirectoryId;
      this.transferRecipientSearchDirectoryVariant = struct.transferRecipientSearchDirectoryVariant;
    }

    /**
     * Outcome
     */
    public Builder status(CamiproStatus status) {
      // status is the only setter that refuses null, throwing a NullPointerException at once.
      Objects.requireNonNull(status, "Required field 'status' cannot be null");
      this.status = status;
      return this;
    }

    /**
     * The account answered for
     */
    public Builder accountId(String accountId) {
      // Optional setters accept null, which clears the field and keeps it off the wire.
      this.accountId = accountId;
      return this;
    }

    /**
     * Current balance
     */
    public Builder balance(Double balance) {
      // null means no balance is known; the writer then omits field 3.
      this.balance = balance;
      return this;
    }

    /**
     * Latest transactions, newest first
     */
    public Builder transactions(List<CamiproTransaction> transactions) {
      // The list is stored as given, not copied; build() only wraps it.
      this.transactions = transactions;
      return this;
    }

    /**
     * All the user's accounts
     */
    public Builder allAccounts(List<CamiproAccount> allAccounts) {
      this.allAccounts = allAccounts;
      return this;
    }

    /**
     * Extra buttons from the server
     */
    public Builder additionalButtons(List<CamiproButton> additionalButtons) {
      this.additionalButtons = additionalButtons;
      return this;
    }

    /**
     * Notification settings page
     */
    public Builder notifSettingsButtonUrl(String notifSettingsButtonUrl) {
      this.notifSettingsButtonUrl = notifSettingsButtonUrl;
      return this;
    }

    /**
     * Statistics page
     */
    public Builder statsButtonUrl(String statsButtonUrl) {
      this.statsButtonUrl = statsButtonUrl;
      return this;
    }

    /**
     * Recharge page replacing the in-app one
     */
    public Builder rechargeButtonOverrideUrl(String rechargeButtonOverrideUrl) {
      this.rechargeButtonOverrideUrl = rechargeButtonOverrideUrl;
      return this;
    }

    /**
     * Transfer page replacing the in-app one
     */
    public Builder transferOverrideUrl(String transferOverrideUrl) {
      this.transferOverrideUrl = transferOverrideUrl;
      return this;
    }

    /**
     * Directory searched for transfer recipients
     */
    public Builder transferRecipientSearchDirectoryId(String transferRecipientSearchDirectoryId) {
      this.transferRecipientSearchDirectoryId = transferRecipientSearchDirectoryId;
      return this;
    }

    /**
     * Variant of the directory plugin searched for recipients
     */
    public Builder transferRecipientSearchDirectoryVariant(String transferRecipientSearchDirectoryVariant) {
      this.transferRecipientSearchDirectoryVariant = transferRecipientSearchDirectoryVariant;
      return this;
    }

    @Override
    public CamiproAccountReply build() {
      // status is checked here too, since a Builder made with new Builder() starts without one.
      if (status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }

      // Past this point the reply is immutable; later setter calls on this Builder don't affect
      // it, though its lists remain shared.
      return new CamiproAccountReply(this);
    }

    @Override
    public void reset() {
      // Resets every field to null so the Builder can be reused; a reset Builder fails build()
      // until status is set again.
      this.status = null;
      this.accountId = null;
      this.balance = null;
      this.transactions = null;
      this.allAccounts = null;
      this.additionalButtons = null;
      this.notifSettingsButtonUrl = null;
      this.statsButtonUrl = null;
      this.rechargeButtonOverrideUrl = null;
      this.transferOverrideUrl = null;
      this.transferRecipientSearchDirectoryId = null;
      this.transferRecipientSearchDirectoryVariant = null;
    }
  }
}
