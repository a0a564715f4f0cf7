/*
 * Turns stored account, contact, group, channel and message records into backup Frame protobuf
 * messages. Contact, account and group calls each take the next id from one shared counter, store
 * the Recipient under that id and map the record's RecipientKey to it. Chat frames find their
 * recipient through that key map and then register their own ids. Chat items find both author and
 * chat through the two key maps, so recipient frames must come first, then chat frames, then chat
 * items. Message bodies load reactions, quotes and quoted messages from the storage bean, and text
 * ranges become backup BodyRange entries.
 */
package io.pelvilin.equation.backup;

import com.google.protobuf.ByteString;

import io.pelvilin.equation.data.ChannelKey;
import io.pelvilin.equation.data.ChannelRecord;
import io.pelvilin.equation.data.GroupRecord;
import io.pelvilin.equation.data.MessageKey;
import io.pelvilin.equation.data.MessageRecord;
import io.pelvilin.equation.data.QuoteRecord;
import io.pelvilin.equation.data.ReactionRecord;
import io.pelvilin.equation.data.RecipientKey;
import io.pelvilin.equation.data.SqliteStorageBean;
import io.pelvilin.equation.data.UserRecord;
import io.pelvilin.equation.model.Account;
import io.pelvilin.equation.model.BodyRange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.thoughtcrime.securesms.backup.v2.proto.Backup;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.util.UuidUtil;

/*
 * Convert SqliteStorage to backup frames
 */
public class Converter {
    private static final Logger LOG = Logger.getLogger(Converter.class.getName());

    private final SqliteStorageBean sqliteStorageBean;
    /**
     * The local account's ACI, read once at construction. Each message's sender is compared with
     * it to decide whether the chat item gets outgoing send-status details.
     */
    private final ServiceId.ACI myAci;


    /**
     * These maps and counters belong to this Converter, so each conversion starts its ids at 1.
     */
    Map<Long, Backup.Recipient> recipientMap = new HashMap<>();
    /**
     * Maps a storage recipient key to the backup recipient id assigned to it. Registering the same
     * key again overwrites it, so the later id wins.
     */
    Map<RecipientKey, Long> keyRecipientMap = new HashMap<>();
    /**
     * One sequence shared by contact, account and group frames. For example, an account frame
     * followed by two contacts yields ids 1, 2 and 3.
     */
    long recipientIdCounter = 1L;

    Map<Long, Backup.Chat> chatMap = new HashMap<>();
    /**
     * Read by createChatItemFrame to turn a message's channel key into the chat id written on the
     * item.
     */
    Map<ChannelKey, Long> keyChatMap = new HashMap<>();
    long chatIdCounter = 1L;

    /**
     * Reads the account's ACI right away, so the bean's account must already be loaded when the
     * converter is built.
     */
    public Converter(SqliteStorageBean storageBean) {
        this.sqliteStorageBean = storageBean;
        this.myAci = storageBean.account().getAci();
    }

    /**
     * Each optional field is copied only when non-null, because protobuf setters throw
     * NullPointerException on null. The returned frame wraps the same Recipient that is stored in
     * recipientMap.
     */
    Backup.Frame createContactFrame(UserRecord ur) {
        Backup.Contact.Builder builder = Backup.Contact.newBuilder();
        if (ur.aci() != null) {
            builder.setAci(ByteString.copyFrom(ur.aci().toByteArray()));
        }
        if (ur.pni() != null) {
            builder.setPni(ByteString.copyFrom(ur.pni().toByteArray()));
        }
        if (ur.username() != null) {
            builder.setUsername(ur.username());
        }
        if (ur.profileKey() != null) {
            builder.setProfileKey(ByteString.copyFrom(ur.profileKey()));
        }
        if (ur.profileGivenName() != null) {
            builder.setProfileGivenName(ur.profileGivenName());
        }
        if (ur.profileFamilyName() != null) {
            builder.setProfileFamilyName(ur.profileFamilyName());
        }

        // Post-increment: this recipient gets the current counter value, and the next call gets
        // one more.
        long recipientId = recipientIdCounter++;
        Backup.Recipient recipient = Backup.Recipient.newBuilder().setId(recipientId).setContact(builder).build();
        recipientMap.put(recipientId, recipient);
        keyRecipientMap.put(ur.recipient().key(), recipientId);
        return Backup.Frame.newBuilder().setRecipient(recipient).build();
    }

    /**
     * Returns exactly two frames in this order: the Self recipient, then the account data holding
     * the profile key, username and settings taken from stored preferences.
     */
    List<Backup.Frame> createAccountFrames(UserRecord ur) {
        Backup.AccountData.Builder builder = Backup.AccountData.newBuilder();
        if (ur.profileKey() != null) {
            builder.setProfileKey(ByteString.copyFrom(ur.profileKey()));
        }
        if (ur.username() != null) {
            builder.setUsername(ur.username());
        }

        Backup.AccountData.AccountSettings.Builder settingsBuilder = Backup.AccountData.AccountSettings.newBuilder();
        Account.Preference prefs = this.sqliteStorageBean.preference().getAccountPart();
        settingsBuilder.setReadReceipts(prefs.readReceipts());
        settingsBuilder.setTypingIndicators(prefs.typingIndicators());
        // Storage keeps an enabled flag while the backup field means disabled, so the value is
        // negated: stories enabled writes false.
        settingsBuilder.setStoriesDisabled(!prefs.storiesEnabled());
        // Only these three sharing values set a mode. Any other value leaves the field at its
        // protobuf default.
        switch (ur.phoneNumberSharing()) {
            case UNKNOWN:
                settingsBuilder.setPhoneNumberSharingMode(Backup.AccountData.PhoneNumberSharingMode.UNKNOWN);
                break;
            case EVERYBODY:
                settingsBuilder.setPhoneNumberSharingMode(Backup.AccountData.PhoneNumberSharingMode.EVERYBODY);
                break;
            case NOBODY:
                settingsBuilder.setPhoneNumberSharingMode(Backup.AccountData.PhoneNumberSharingMode.NOBODY);
                break;
        }
        builder.setAccountSettings(settingsBuilder);

        // The local user becomes a Self recipient rather than a Contact. Its key is still mapped,
        // so the user's own messages, reactions and quoted messages resolve to this id.
        long myRecipientId = recipientIdCounter++;
        Backup.Self self = Backup.Self.newBuilder().build();
        Backup.Recipient selfRecipient = Backup.Recipient.newBuilder().setId(myRecipientId).setSelf(self).build();
        recipientMap.put(myRecipientId, selfRecipient);

        keyRecipientMap.put(ur.recipient().key(), myRecipientId);

        Backup.Frame recipientFrame = Backup.Frame.newBuilder().setRecipient(selfRecipient).build();
        Backup.Frame accountFrame = Backup.Frame.newBuilder().setAccount(builder).build();

        return List.of(recipientFrame, accountFrame);
    }

    Backup.Frame createGroupFrame(GroupRecord gr) {
        Backup.Group.Builder builder = Backup.Group.newBuilder();
        // The group master key is stored as its serialized bytes, and the record's title becomes
        // the backup group name.
        builder.setMasterKey(ByteString.copyFrom(gr.getMasterKey().serialize()))
            .setName(gr.title())
            .setHideStory(gr.hideStory())
            .setWhitelisted(gr.whitelisted());
        long recipientId = recipientIdCounter++;
        Backup.Recipient recipient = Backup.Recipient.newBuilder().setId(recipientId).setGroup(builder).build();
        recipientMap.put(recipientId, recipient);
        keyRecipientMap.put(gr.recipient().key(), recipientId);
        return Backup.Frame.newBuilder().setRecipient(recipient).build();
    }

    /**
     * Chat ids come from their own counter, separate from recipient ids. The channel's recipient
     * must already be registered; if it is not, the call logs and throws IllegalArgumentException,
     * and no chat is stored or mapped.
     */
    Backup.Frame createChatFrame(ChannelRecord cr) {
        Backup.Chat.Builder builder = Backup.Chat.newBuilder();
        long myChatId = chatIdCounter++;
        builder.setId(myChatId);
        builder.setArchived(cr.archived());
        // The chat's expiration timer is taken from the recipient's expire-messages setting, not
        // from the channel itself.
        builder.setExpirationTimerMs(cr.recipient().expireMessages());
        Long recId = keyRecipientMap.get(cr.recipient().key());
        if (recId == null) {
            LOG.severe("No recipient found for " + cr.recipient());
            throw new IllegalArgumentException();
        }
        builder.setRecipientId(recId);
        Backup.Chat chat = builder.build();

        chatMap.put(myChatId, chat);
        keyChatMap.put(cr.key(), myChatId);
        return Backup.Frame.newBuilder().setChat(chat).build();
    }

    /**
     * The sender's recipient and the message's channel are looked up in maps filled by the earlier
     * recipient and chat frame calls, so those must run first. A sender without a recipient id
     * leaves authorId unset.
     */
    Backup.Frame createChatItemFrame(MessageRecord mr) {
        Backup.ChatItem.Builder builder = Backup.ChatItem.newBuilder();
        RecipientKey senderKey = mr.sender().recipient().key();

        // An unknown sender is logged and the item is still built, only without an author id.
        Long authorId = keyRecipientMap.get(senderKey);
        if (authorId == null) {
            LOG.info("Couldn't find author for " + mr);
        }
        LOG.info("Author = " + authorId);
        if (authorId != null) {
            builder.setAuthorId(authorId);
        }
        ChannelKey channelKey = mr.channelKey();
        Long chatId =  keyChatMap.get(channelKey);
        builder.setChatId(chatId);
        builder.setDateSent(mr.dateSent());
        // A value of zero or less counts as no expiry, so the field is left unset.
        if (mr.expireStarted() > 0) {
            builder.setExpireStartDate(mr.expireStarted());
        }
        if (mr.expiresIn() > 0) {
            builder.setExpiresInMs(mr.expiresIn());
        }
        builder.setStandardMessage(createStandardMessageBuilder(mr));

        // Outgoing messages are recognised by comparing the sender's ACI with the account's own
        // ACI. They get a single SendStatus built from the message's receipt type and receipt
        // timestamp.
        if (myAci.equals(mr.sender().aci())) {
            Backup.ChatItem.OutgoingMessageDetails.Builder omBuilder = Backup.ChatItem.OutgoingMessageDetails.newBuilder();
            Backup.SendStatus.Builder sendStatusBuilder = Backup.SendStatus.newBuilder();

            switch(mr.receiptType()) {
                case DELIVERY:
                    sendStatusBuilder.setDeliveryStatus(Backup.SendStatus.Status.DELIVERED);
                    break;
                case READ:
                    sendStatusBuilder.setDeliveryStatus(Backup.SendStatus.Status.READ);
                    break;
                case VIEWED:
                    sendStatusBuilder.setDeliveryStatus(Backup.SendStatus.Status.VIEWED);
                    break;
                // Any receipt type other than delivery, read or viewed is reported as UNKNOWN.
                default:
                    sendStatusBuilder.setDeliveryStatus(Backup.SendStatus.Status.UNKNOWN);
            }
            sendStatusBuilder.setLastStatusUpdateTimestamp(mr.receiptTimestamp());
            omBuilder.addSendStatus(sendStatusBuilder);
            builder.setOutgoing(omBuilder);
        }


        Backup.ChatItem chatItem = builder.build();
        LOG.info("Chatitem = " + chatItem);
        return Backup.Frame.newBuilder().setChatItem(chatItem).build();
    }

    /**
     * Each call queries storage twice: once for all reactions stored under the message key, once
     * for at most one quote. With no reactions and no quote, only the text is set.
     */
    Backup.StandardMessage.Builder createStandardMessageBuilder(MessageRecord mr) {
        Backup.StandardMessage.Builder builder = Backup.StandardMessage.newBuilder();

        Backup.Text.Builder textBuilder = createTextBuilder(mr.body(), mr.bodyRanges());
        builder.setText(textBuilder);

        List<ReactionRecord> reactionRecords = sqliteStorageBean.getReactionData().findByMessageKey(mr.key());
        for (ReactionRecord rr : reactionRecords) {
            builder.addReactions(createReactionBuilder(rr));
        }

        QuoteRecord quoteRecord = sqliteStorageBean.getQuoteData().findQuoteByMessageKey(mr.key());
        if (quoteRecord != null) {
            builder.setQuote(createQuoteBuilder(quoteRecord));
        }

        return builder;
    }

    /**
     * The quote always carries its text and mention ranges. The target timestamp and author are
     * added only when the quoted message can still be loaded, and the author only when its sender
     * has a recipient id.
     */
    Backup.Quote.Builder createQuoteBuilder(QuoteRecord qr) {
        Backup.Quote.Builder answer = Backup.Quote.newBuilder().setText(qr.body());
        for (BodyRange br : qr.mentions()) {
            answer.addBodyRanges(createBodyRange(br));
        }
        MessageKey quotedMessageKey = qr.quotedMessageKey();
        if (quotedMessageKey == null) {
            LOG.info("quote has no reference (anymore)");
        } else {
            MessageRecord quotedMessage = sqliteStorageBean.getMessageData().findByKey(quotedMessageKey);
            if (quotedMessage == null) {
                LOG.info("quoted message doesn't exist (anymore)");
            } else {
                // The quoted message is referenced by its sent timestamp, copied from the loaded
                // message rather than from the quote record.
                answer.setTargetSentTimestamp(quotedMessage.dateSent());

                RecipientKey senderKey = quotedMessage.sender().recipient().key();
                Long authorId = keyRecipientMap.get(senderKey);
                if (authorId != null) {
                    answer.setAuthorId(authorId);
                }
            }
        }
        return answer;
    }

    /**
     * If the author has no recipient id, the problem is logged as severe and the reaction is still
     * returned, without an author id.
     */
    Backup.Reaction.Builder createReactionBuilder(ReactionRecord rr) {
        RecipientKey author = rr.recipientKey();
        Long authorId = keyRecipientMap.get(author);
        Backup.Reaction.Builder builder = Backup.Reaction.newBuilder().setEmoji(rr.emoji())
            .setSentTimestamp(rr.dateSent()).setReceivedTimestamp(rr.dateReceived());
        if (authorId != null) {
            builder.setAuthorId(authorId);
        } else {
            LOG.severe("Unknown reaction author: " + rr);
        }
        return builder;
    }

    Backup.Text.Builder createTextBuilder(String text, List<BodyRange> bodyRanges) {
        Backup.Text.Builder textBuilder = Backup.Text.newBuilder();
        textBuilder.setBody(text);
        // Ranges are converted and appended in list order, so the backup text keeps the stored
        // range order.
        bodyRanges.stream().map(br -> createBodyRange(br)).forEach(br -> textBuilder.addBodyRanges(br));
        return textBuilder;
    }

    /**
     * A mention range carries the mentioned ACI and no style; any other range carries only a
     * style. Start and length are copied unchanged.
     */
    Backup.BodyRange.Builder createBodyRange(BodyRange bodyRange) {
        Backup.BodyRange.Builder builder = Backup.BodyRange.newBuilder();
        builder.setStart(bodyRange.start());
        builder.setLength(bodyRange.length());
        if (bodyRange.isMention()) {
            // The mention ACI is stored as a string, parsed into a UUID and written as its 16-byte
            // form. UUID.fromString throws IllegalArgumentException on malformed text.
            builder.setMentionAci(ByteString.copyFrom(UuidUtil.toByteArray(UUID.fromString(bodyRange.mentionAci()))));
        } else {
            // Each stored style maps to the backup style of the same name. A style outside these
            // six leaves the field unset.
            switch(bodyRange.style()) {
                case NONE:
                    builder.setStyle(Backup.BodyRange.Style.NONE);
                    break;
                case BOLD:
                    builder.setStyle(Backup.BodyRange.Style.BOLD);
                    break;
                case ITALIC:
                    builder.setStyle(Backup.BodyRange.Style.ITALIC);
                    break;
                case MONOSPACE:
                    builder.setStyle(Backup.BodyRange.Style.MONOSPACE);
                    break;
                case SPOILER:
                    builder.setStyle(Backup.BodyRange.Style.SPOILER);
                    break;
                case STRIKETHROUGH:
                    builder.setStyle(Backup.BodyRange.Style.STRIKETHROUGH);
                    break;
            }
        }
        return builder;
    }

}
