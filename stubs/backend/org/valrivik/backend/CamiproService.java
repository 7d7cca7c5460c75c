package org.valrivik.backend;

import com.google.gson.Gson;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.protocol.Protocol;

import org.valrivik.plugin.camipro.thrift.CamiproAccount;
import org.valrivik.plugin.camipro.thrift.CamiproAccountReply;
import org.valrivik.plugin.camipro.thrift.CamiproAccountRequest;
import org.valrivik.plugin.camipro.thrift.CamiproBlockReply;
import org.valrivik.plugin.camipro.thrift.CamiproBlockRequest;
import org.valrivik.plugin.camipro.thrift.CamiproButton;
import org.valrivik.plugin.camipro.thrift.CamiproCard;
import org.valrivik.plugin.camipro.thrift.CamiproCardReply;
import org.valrivik.plugin.camipro.thrift.CamiproRechargeReply;
import org.valrivik.plugin.camipro.thrift.CamiproRechargeRequest;
import org.valrivik.plugin.camipro.thrift.CamiproStatus;
import org.valrivik.plugin.camipro.thrift.CamiproTransaction;
import org.valrivik.plugin.camipro.thrift.CamiproTransferReply;
import org.valrivik.plugin.camipro.thrift.CamiproTransferRequest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the backend's camipro service (plugin id {@code camipro}): each signed-in user's
 * accounts, with balances and transaction histories (newest first), and cards, with a blocked
 * state. The state starts from data/camipro.json and is changed by the calls:
 * <ul>
 * <li>{@code getCamiproAccount}: the asked account, or the user's first one when the id is null or
 *   not the user's; with all the user's accounts and the settings of the data file;</li>
 * <li>{@code getCamiproCards}; {@code blockCamiproCard} / {@code unblockCamiproCard} flip a card's
 *   blocked state (NETWORK_ERROR for an unknown card or one already in that state);</li>
 * <li>{@code rechargeCamiproAccount}: credits a positive amount at once, adds a "Recharge"
 *   transaction and answers the data file's rechargeRedirectUrl with the amount as its text;</li>
 * <li>{@code transferCamiproCredits}: moves a positive amount, not above the balance, to the
 *   first account of another user (the directory entry id is the user name), adding a
 *   transaction on both sides; a refused transfer is NETWORK_ERROR with a message for the user.</li>
 * </ul>
 * Every call needs a session (401 otherwise). A signed-in user missing from the data file starts
 * with one empty account and no card. {@link #balance} and {@link #latestTransactions} give what
 * a dashboard widget shows of a user's first account.
 */
public class CamiproService implements Backend.Service {

    /** The data file's shape, which is also the state. */
    private static final class Data {
        String notifSettingsButtonUrl;
        String statsButtonUrl;
        String transferRecipientSearchDirectoryId;
        String transferRecipientSearchDirectoryVariant;
        String rechargeRedirectUrl;
        List<Button> additionalButtons = new ArrayList<>();
        Map<String, User> users = new LinkedHashMap<>();
    }

    private static final class Button {
        String title;
        String url;
        String iconName;
        Boolean showOnMainScreen;
    }

    private static final class User {
        String name;
        List<Account> accounts = new ArrayList<>();
        List<Card> cards = new ArrayList<>();
    }

    private static final class Account {
        String id;
        String name;
        double balance;
        List<Transaction> transactions = new ArrayList<>();
    }

    private static final class Transaction {
        String title;
        String subtitle;
        double amount;
        String detailsUrl;
    }

    private static final class Card {
        String id;
        String title;
        String subtitle;
        boolean blocked;
    }

    private static final int BLOCKED_COLOR = 0xC62828;
    private static final int ACTIVE_COLOR = 0x2E7D32;

    private final AuthenticationService authentication;
    private final Data data;

    public CamiproService(AuthenticationService authentication) {
        this.authentication = authentication;
        try {
            this.data = new Gson().fromJson(Backend.data("camipro.json"), Data.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Struct call(String method, Protocol args, Backend.Call call) throws Exception {
        switch (method) {
            case "getCamiproAccount": {
                CamiproAccountRequest request = Backend.readRequest(args, CamiproAccountRequest.ADAPTER);
                return account(authentication.requireSession(call), request.accountId);
            }
            case "getCamiproCards":
                return cards(authentication.requireSession(call));
            case "blockCamiproCard":
            case "unblockCamiproCard": {
                CamiproBlockRequest request = Backend.readRequest(args, CamiproBlockRequest.ADAPTER);
                return block(authentication.requireSession(call), request.cardId, "blockCamiproCard".equals(method));
            }
            case "rechargeCamiproAccount": {
                CamiproRechargeRequest request = Backend.readRequest(args, CamiproRechargeRequest.ADAPTER);
                return recharge(authentication.requireSession(call), request.accountId, request.amount);
            }
            case "transferCamiproCredits": {
                CamiproTransferRequest request = Backend.readRequest(args, CamiproTransferRequest.ADAPTER);
                return transfer(authentication.requireSession(call), request);
            }
            default:
                throw new Backend.HttpStatus(404);
        }
    }

    /** The balance of the user's first account (what the dashboard widget shows). */
    public synchronized double balance(String userName) {
        return account(user(userName), null).balance;
    }

    /** The latest transactions of the user's first account, newest first, at most {@code count}. */
    public synchronized List<CamiproTransaction> latestTransactions(String userName, int count) {
        List<Transaction> transactions = account(user(userName), null).transactions;
        return toThrift(transactions.subList(0, Math.min(count, transactions.size())));
    }

    /** Whether the user's card is blocked. */
    public synchronized boolean isBlocked(String userName, String cardId) {
        return card(user(userName), cardId).blocked;
    }

    private synchronized CamiproAccountReply account(String userName, String accountId) {
        User user = user(userName);
        Account account = account(user, accountId);
        List<CamiproAccount> all = new ArrayList<>();
        for (Account a : user.accounts) {
            all.add(new CamiproAccount.Builder().id(a.id).name(a.name).build());
        }
        List<CamiproButton> buttons = new ArrayList<>();
        for (Button b : data.additionalButtons) {
            buttons.add(new CamiproButton.Builder().title(b.title).url(b.url).iconName(b.iconName)
                    .showOnMainScreen(b.showOnMainScreen).build());
        }
        return new CamiproAccountReply.Builder()
                .status(CamiproStatus.OK)
                .accountId(account.id)
                .balance(account.balance)
                .transactions(toThrift(account.transactions))
                .allAccounts(all)
                .additionalButtons(buttons)
                .notifSettingsButtonUrl(data.notifSettingsButtonUrl)
                .statsButtonUrl(data.statsButtonUrl)
                .transferRecipientSearchDirectoryId(data.transferRecipientSearchDirectoryId)
                .transferRecipientSearchDirectoryVariant(data.transferRecipientSearchDirectoryVariant)
                .build();
    }

    private synchronized CamiproCardReply cards(String userName) {
        List<CamiproCard> cards = new ArrayList<>();
        for (Card c : user(userName).cards) {
            cards.add(new CamiproCard.Builder()
                    .id(c.id)
                    .title(c.title)
                    .subtitle(c.subtitle)
                    .status(c.blocked ? "Blocked" : "Active")
                    .color(c.blocked ? BLOCKED_COLOR : ACTIVE_COLOR)
                    .enableBlock(!c.blocked)
                    .enableUnblock(c.blocked)
                    .build());
        }
        return new CamiproCardReply.Builder().status(CamiproStatus.OK).cards(cards).build();
    }

    private synchronized CamiproBlockReply block(String userName, String cardId, boolean block) {
        Card card = card(user(userName), cardId);
        if (card == null || card.blocked == block) {
            return new CamiproBlockReply.Builder().status(CamiproStatus.NETWORK_ERROR).build();
        }
        card.blocked = block;
        return new CamiproBlockReply.Builder().status(CamiproStatus.OK).build();
    }

    private synchronized CamiproRechargeReply recharge(String userName, String accountId, double amount) {
        if (amount <= 0) {
            return new CamiproRechargeReply.Builder().status(CamiproStatus.NETWORK_ERROR).build();
        }
        Account account = account(user(userName), accountId);
        account.balance += amount;
        account.transactions.add(0, transaction("Recharge", now(), amount));
        String redirectUrl = data.rechargeRedirectUrl == null ? null : data.rechargeRedirectUrl + "&text="
                + URLEncoder.encode(money(amount) + " CHF credited to " + account.name + ".", StandardCharsets.UTF_8).replace("+", "%20");
        return new CamiproRechargeReply.Builder().status(CamiproStatus.OK).redirectUrl(redirectUrl).build();
    }

    private synchronized CamiproTransferReply transfer(String userName, CamiproTransferRequest request) {
        User sender = user(userName);
        Account source = account(sender, request.accountId);
        User recipient = data.users.get(request.personId);
        String refusal = null;
        if (request.amount <= 0) {
            refusal = "Enter an amount above zero.";
        } else if (recipient == null || recipient.accounts.isEmpty()) {
            refusal = "This person has no camipro account.";
        } else if (recipient == sender) {
            refusal = "You can't send money to yourself.";
        } else if (request.amount > source.balance) {
            refusal = "Your balance is too low for this transfer.";
        }
        if (refusal != null) {
            return new CamiproTransferReply.Builder().status(CamiproStatus.NETWORK_ERROR).errorMessage(refusal).build();
        }
        Account destination = recipient.accounts.get(0);
        source.balance -= request.amount;
        destination.balance += request.amount;
        String subtitle = request.message != null ? request.message : now();
        source.transactions.add(0, transaction("Transfer to " + recipient.name, subtitle, -request.amount));
        destination.transactions.add(0, transaction("Transfer from " + sender.name, subtitle, request.amount));
        return new CamiproTransferReply.Builder().status(CamiproStatus.OK).build();
    }

    /** The user's state; a user missing from the data file gets one empty account. */
    private User user(String userName) {
        User user = data.users.get(userName);
        if (user == null) {
            user = new User();
            user.name = userName;
            Account account = new Account();
            account.id = userName + "-camipro";
            account.name = "Camipro";
            user.accounts.add(account);
            data.users.put(userName, user);
        }
        return user;
    }

    /** The user's account with this id, or the first one. */
    private static Account account(User user, String accountId) {
        for (Account account : user.accounts) {
            if (account.id.equals(accountId)) {
                return account;
            }
        }
        return user.accounts.get(0);
    }

    private static Card card(User user, String cardId) {
        for (Card card : user.cards) {
            if (card.id.equals(cardId)) {
                return card;
            }
        }
        return null;
    }

    private static Transaction transaction(String title, String subtitle, double amount) {
        Transaction t = new Transaction();
        t.title = title;
        t.subtitle = subtitle;
        t.amount = amount;
        return t;
    }

    private static List<CamiproTransaction> toThrift(List<Transaction> transactions) {
        List<CamiproTransaction> result = new ArrayList<>();
        for (Transaction t : transactions) {
            result.add(new CamiproTransaction.Builder().title(t.title).subtitle(t.subtitle).amount(t.amount)
                    .detailsUrl(t.detailsUrl).build());
        }
        return result;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    private static String money(double amount) {
        return new DecimalFormat("0.00", new java.text.DecimalFormatSymbols(Locale.ROOT)).format(amount);
    }
}
