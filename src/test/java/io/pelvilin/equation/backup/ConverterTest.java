/*
 * Tests the converter against a temporary SQLite file that is given the schema and then filled
 * from the fixture.sql resource. setUp loads users and channels in storage order, and the tests
 * use those indexes. Tests convert recipients before chats or chat items, because a converter
 * resolves only the recipients it has converted itself. Tests that turn service ids into bytes or
 * text are skipped on other architectures through assumeAmd64.
 */
package io.pelvilin.equation.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;

import io.pelvilin.equation.data.ChannelRecord;
import io.pelvilin.equation.data.MessageKey;
import io.pelvilin.equation.data.SqliteStorageBean;
import io.pelvilin.equation.data.UserRecord;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.thoughtcrime.securesms.backup.v2.proto.Backup;
import org.whispersystems.signalservice.api.push.ServiceId;

public class ConverterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * examplePrintsEveryRecord passes this path to BackupExample.main.
     */
    private String path;
    private SqliteStorageBean storage;
    private Converter converter;
    // me, Alice, Bob; the group chat, then Alice's
    private List<UserRecord> users;
    private List<ChannelRecord> channels;

    @Before
    public void setUp() throws Exception {
        // newFile creates an empty file, and SQLite opens an empty file as a new database.
        path = folder.newFile().getPath();
        // Built first so that schema.sql has run before the fixture script executes.
        storage = new SqliteStorageBean(path);
        // A second connection writes the fixture. Under JDBC's default auto-commit, the storage's
        // connection then sees the rows.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + path);
                InputStream in = ConverterTest.class.getResourceAsStream("/fixture.sql")) {
            connection.createStatement().executeUpdate(new String(in.readAllBytes(), "UTF-8"));
        }
        converter = new Converter(storage);
        // UserData sorts by recipient id and ChannelData by channel id, which fixes the list
        // indexes used below.
        users = storage.getUserData().findAll();
        channels = storage.getChannelData().findAll();
    }

    /**
     * ServiceId.toByteArray() and toString() need libsignal's native library, shipped for x86-64 only.
     */
    private static void assumeAmd64() {
        // Assume rather than assert, so the test is reported as skipped instead of failed.
        Assume.assumeTrue("amd64".equals(System.getProperty("os.arch")));
    }

    /**
     * findByKey returns null for an absent id, so messageId must exist in the fixture.
     */
    private Backup.ChatItem chatItem(long messageId) {
        return converter.createChatItemFrame(storage.getMessageData().findByKey(new MessageKey(messageId))).getChatItem();
    }

    /**
     * Converts the own account, users 1 and 2, the group and every channel, so chat items can
     * resolve their chat and author ids.
     */
    private void convertAll() {
        assumeAmd64();
        converter.createAccountFrames(users.get(0));
        converter.createContactFrame(users.get(1));
        converter.createContactFrame(users.get(2));
        converter.createGroupFrame(storage.getGroupData().findAll().get(0));
        channels.forEach(converter::createChatFrame);
    }

    @Test
    public void contactFrame() {
        assumeAmd64();
        // Recipient id 1, as the contact is the first recipient this converter handles.
        Backup.Recipient recipient = converter.createContactFrame(users.get(1)).getRecipient();
        assertEquals(1, recipient.getId());
        Backup.Contact contact = recipient.getContact();
        // Parses the frame's ACI bytes back into an ACI to compare it.
        assertEquals(users.get(1).aci(), ServiceId.ACI.parseOrThrow(contact.getAci().toByteArray()));
        assertFalse(contact.hasPni());
        assertEquals("alice.02", contact.getUsername());
        assertEquals("Smith", contact.getProfileFamilyName());
    }

    @Test
    public void accountFrames() {
        // Runs on every architecture. Frame 0 holds the self recipient and frame 1 the account
        // data.
        List<Backup.Frame> frames = converter.createAccountFrames(users.get(0));
        assertTrue(frames.get(0).getRecipient().hasSelf());
        Backup.AccountData account = frames.get(1).getAccount();
        assertEquals(ByteString.copyFrom(new byte[] {1}), account.getProfileKey());
        Backup.AccountData.AccountSettings settings = account.getAccountSettings();
        assertTrue(settings.getReadReceipts());
        assertFalse(settings.getTypingIndicators());
        assertFalse(settings.getStoriesDisabled());
        assertEquals(Backup.AccountData.PhoneNumberSharingMode.NOBODY, settings.getPhoneNumberSharingMode());
    }

    @Test
    public void groupFrame() {
        Backup.Group group = converter.createGroupFrame(storage.getGroupData().findAll().get(0)).getRecipient().getGroup();
        assertEquals("Friends", group.getName());
        // byteAt(31) checks the last of the key's 32 bytes.
        assertEquals(0x1f, group.getMasterKey().byteAt(31));
        assertTrue(group.getHideStory());
    }

    @Test
    public void chatFrame() {
        // The account and group are converted first, so the group chat's recipient resolves to id
        // 2.
        converter.createAccountFrames(users.get(0));
        converter.createGroupFrame(storage.getGroupData().findAll().get(0));
        Backup.Chat chat = converter.createChatFrame(channels.get(0)).getChat();
        assertEquals(1, chat.getId());
        assertEquals(2, chat.getRecipientId());
        // 604800000 ms is seven days.
        assertEquals(604800000, chat.getExpirationTimerMs());
    }

    @Test
    public void chatItemFrame() {
        convertAll();
        // The first channel gives chat id 1, and the own account, converted first, gives author id
        // 1.
        Backup.ChatItem item = chatItem(2);
        assertEquals(1, item.getChatId());
        assertEquals(1, item.getAuthorId());
        assertEquals(2100, item.getExpireStartDate());
        Backup.Text text = item.getStandardMessage().getText();
        assertEquals("Hi Alice, see you", text.getBody());
        assertEquals(2, text.getBodyRangesCount());
        assertEquals(Backup.BodyRange.Style.BOLD, text.getBodyRanges(0).getStyle());
        assertEquals(users.get(1).aci(), ServiceId.ACI.parseOrThrow(text.getBodyRanges(1).getMentionAci().toByteArray()));
        // Index 1 in date_sent order; index 0 is checked in missingRecipientsAndQuotedMessages.
        Backup.Reaction reaction = item.getStandardMessage().getReactions(1);
        assertEquals("❤", reaction.getEmoji());
        assertEquals(3, reaction.getAuthorId());
        Backup.Quote quote = item.getStandardMessage().getQuote();
        assertEquals(1000, quote.getTargetSentTimestamp());
        assertEquals(2, quote.getAuthorId());
        assertEquals(6, quote.getBodyRanges(0).getStart());
        Backup.SendStatus status = item.getOutgoing().getSendStatus(0);
        assertEquals(Backup.SendStatus.Status.READ, status.getDeliveryStatus());
        assertEquals(2500, status.getLastStatusUpdateTimestamp());
    }

    @Test
    public void missingRecipientsAndQuotedMessages() {
        converter.createAccountFrames(users.get(0));
        // Channel 1's recipient is a contact this converter never converted, so an
        // IllegalArgumentException is expected.
        assertThrows(IllegalArgumentException.class, () -> converter.createChatFrame(channels.get(1)));

        Backup.Quote quote = converter.createQuoteBuilder(
            storage.getQuoteData().findQuoteByMessageKey(new MessageKey(3))).build();
        assertEquals("Hi Alice, see you", quote.getText());
        assertFalse(quote.hasTargetSentTimestamp());

        Backup.Reaction reaction = converter.createStandardMessageBuilder(
            storage.getMessageData().findByKey(new MessageKey(2))).getReactions(0);
        assertEquals("👍", reaction.getEmoji());
        // An author who is not resolved is expected as author id 0, not an exception.
        assertEquals(0, reaction.getAuthorId());

        // Placed after the checks that need no native code, so those still run on other
        // architectures.
        assumeAmd64();
        converter.createGroupFrame(storage.getGroupData().findAll().get(0));
        converter.createChatFrame(channels.get(0));
        // Message 1's author was not converted here, so author id 0 is expected.
        assertEquals(0, chatItem(1).getAuthorId());
    }

    @Test
    public void messagesWithoutExpiryReceiptOrOwnSender() {
        convertAll();
        Backup.ChatItem unreceipted = chatItem(3);
        assertFalse(unreceipted.hasExpiresInMs());
        assertEquals(Backup.SendStatus.Status.UNKNOWN, unreceipted.getOutgoing().getSendStatus(0).getDeliveryStatus());
        // Message 4 is expected to have no outgoing part.
        assertFalse(chatItem(4).hasOutgoing());
    }

    @Test
    public void eachConverterKeepsItsOwnIds() {
        converter.createAccountFrames(users.get(0));
        converter.createGroupFrame(storage.getGroupData().findAll().get(0));
        converter.createChatFrame(channels.get(0));
        // A new converter over the same storage starts its ids at 1 and knows no recipients
        // converted by the first one.
        Converter second = new Converter(storage);
        assertEquals(1, second.createAccountFrames(users.get(0)).get(0).getRecipient().getId());
        assertThrows(IllegalArgumentException.class, () -> second.createChatFrame(channels.get(0)));
    }

    @Test
    public void examplePrintsEveryRecord() throws Exception {
        assumeAmd64();
        // System.out is swapped for a UTF-8 buffer and restored in finally, so a failing main
        // leaves no redirect behind.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            BackupExample.main(new String[] {path});
        } finally {
            System.setOut(out);
        }
        // matches requires the whole line, so indented nested messages are skipped and only
        // top-level frame fields count. The expected order is four recipients with the account
        // after the first, then two chats, then four chat items.
        assertEquals("recipient account recipient recipient recipient chat chat chatItem chatItem chatItem chatItem",
            printed.toString("UTF-8").lines().filter(line -> line.matches("\\w+ \\{"))
                .map(line -> line.split(" ")[0]).collect(Collectors.joining(" ")));
    }
}
