package org.valrivik.plugin.camipro.thrift;

import com.microsoft.thrifty.service.ServiceMethodCallback;

/**
 * Camipro service definition
 */
public interface CamiproService {
  /**
   * Returns the user's camipro account
   */
  void getCamiproAccount(CamiproAccountRequest request, ServiceMethodCallback<CamiproAccountReply> callback);

  /**
   * Returns user camipro cards
   */
  void getCamiproCards(ServiceMethodCallback<CamiproCardReply> callback);

  /**
   * Blocks a card
   */
  void blockCamiproCard(CamiproBlockRequest request, ServiceMethodCallback<CamiproBlockReply> callback);

  /**
   * Unblocks a card. It takes the same CamiproBlockRequest as blockCamiproCard and answers with
   * the same CamiproBlockReply type.
   */
  void unblockCamiproCard(CamiproBlockRequest request, ServiceMethodCallback<CamiproBlockReply> callback);

  /**
   * Recharge credit
   */
  void rechargeCamiproAccount(CamiproRechargeRequest request, ServiceMethodCallback<CamiproRechargeReply> callback);

  /**
   * Transfer credit from one to another camipro account
   */
  void transferCamiproCredits(CamiproTransferRequest request, ServiceMethodCallback<CamiproTransferReply> callback);
}
