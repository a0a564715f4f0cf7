/*
 * Reads backup source data from a SQLite file over one JDBC connection, which the constructor
 * opens and prepares with the schema. Each accessor returns an inner-class view. Its finders build
 * SQL and pass a row mapper to query or queryOne, which bind parameters, map the rows into records
 * and wrap SQL errors. A mapper may run further queries, such as body ranges, while the outer
 * result set is still open.
 */
package io.pelvilin.equation.data;

import io.pelvilin.equation.model.Account;
import io.pelvilin.equation.model.BodyRange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.whispersystems.signalservice.api.push.ServiceId;

/*
 * Message storage in a SQLite file, its tables created from schema.sql when absent
 */
public class SqliteStorageBean {
    /**
     * A select-list fragment with no SELECT keyword. It can start the user query, or follow m.* in
     * the message query; it joins each user to its recipient to get expire_messages.
     */
    private static final String USER = "u.*, r.expire_messages FROM user u JOIN recipient r ON r.id = u.recipient_id";
    /**
     * The inner joins drop messages whose sender has no user row. Callers append WHERE or ORDER
     * BY.
     */
    private static final String MESSAGE = "SELECT m.*, " + USER + " JOIN message m ON m.sender_id = u.recipient_id";

    private final Connection connection;

    public SqliteStorageBean(String path) throws SQLException, IOException {
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + path);
        try (InputStream in = SqliteStorageBean.class.getResourceAsStream("/schema.sql");
                Statement statement = connection.createStatement()) {
            // Errors here leave the constructor as SQLException, not the IllegalStateException
            // that query uses.
            statement.executeUpdate(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns null when the account table is empty; if there are several rows, the first one
     * returned is used.
     */
    public Account account() {
        return queryOne("SELECT aci FROM account", rs -> new Account(aci(rs.getString("aci"))));
    }

    /**
     * Views hold no state beyond the shared connection, so creating a new one on each call is
     * cheap.
     */
    public PreferenceData preference() {
        return new PreferenceData();
    }

    public UserData getUserData() {
        return new UserData();
    }

    public GroupData getGroupData() {
        return new GroupData();
    }

    public ChannelData getChannelData() {
        return new ChannelData();
    }

    public MessageData getMessageData() {
        return new MessageData();
    }

    public ReactionData getReactionData() {
        return new ReactionData();
    }

    public QuoteData getQuoteData() {
        return new QuoteData();
    }

    public class PreferenceData {
        /**
         * Returns null when the account table is empty. A NULL column reads as false through
         * getBoolean.
         */
        public Account.Preference getAccountPart() {
            return queryOne("SELECT * FROM account", rs -> new Account.Preference(rs.getBoolean("read_receipts"),
                rs.getBoolean("typing_indicators"), rs.getBoolean("stories_enabled")));
        }
    }

    public class UserData {
        public List<UserRecord> findAll() {
            // Sorted by recipient id, so the order stays the same across calls.
            return query("SELECT " + USER + " ORDER BY u.recipient_id", SqliteStorageBean::user);
        }
    }

    public class GroupData {
        public List<GroupRecord> findAll() {
            // recipient(rs) reads g.recipient_id and the joined expire_messages.
            return query("SELECT g.*, r.expire_messages FROM groups g JOIN recipient r ON r.id = g.recipient_id"
                + " ORDER BY g.recipient_id", rs -> new GroupRecord(recipient(rs), rs.getBytes("master_key"),
                    rs.getString("title"), rs.getBoolean("hide_story"), rs.getBoolean("whitelisted")));
        }
    }

    public class ChannelData {
        public List<ChannelRecord> findAll() {
            // Sorted by channel id. The inner join leaves out any channel that has no recipient
            // row.
            return query("SELECT c.*, r.expire_messages FROM channel c JOIN recipient r ON r.id = c.recipient_id"
                + " ORDER BY c.id", rs -> new ChannelRecord(new ChannelKey(rs.getLong("id")), recipient(rs),
                    rs.getBoolean("archived")));
        }
    }

    public class MessageData {
        /**
         * Null when the message is gone.
         */
        public MessageRecord findByKey(MessageKey key) {
            // Returns null when no row matches, and also when the sender has no user row.
            return queryOne(MESSAGE + " WHERE m.id = ?", this::message, key.id());
        }

        public List<MessageRecord> findAll() {
            // Rows with the same date_sent have no defined relative order.
            return query(MESSAGE + " ORDER BY m.date_sent", this::message);
        }

        /**
         * Runs one extra query per message for its body ranges. An unknown receipt_type name makes
         * valueOf throw IllegalArgumentException, which query does not wrap.
         */
        private MessageRecord message(ResultSet rs) throws SQLException {
            long id = rs.getLong("id");
            return new MessageRecord(new MessageKey(id), new ChannelKey(rs.getLong("channel_id")), user(rs),
                rs.getString("body"), bodyRanges(id, false), rs.getLong("date_sent"), rs.getLong("expire_started"),
                rs.getLong("expires_in"), MessageRecord.ReceiptType.valueOf(rs.getString("receipt_type")),
                rs.getLong("receipt_timestamp"));
        }
    }

    public class ReactionData {
        public List<ReactionRecord> findByMessageKey(MessageKey key) {
            // Returns an empty list when there are no reactions. Only the recipient id is kept.
            return query("SELECT * FROM reaction WHERE message_id = ? ORDER BY date_sent",
                rs -> new ReactionRecord(new RecipientKey(rs.getLong("recipient_id")), rs.getString("emoji"),
                    rs.getLong("date_sent"), rs.getLong("date_received")), key.id());
        }
    }

    public class QuoteData {
        /**
         * Null when the message quotes nothing.
         */
        public QuoteRecord findQuoteByMessageKey(MessageKey key) {
            // Calling bodyRanges with quote true loads the quote's ranges, which are filed under
            // the quoting message's id.
            return queryOne("SELECT * FROM quote WHERE message_id = ?", rs -> {
                long quoted = rs.getLong("quoted_message_id");
                return new QuoteRecord(rs.getString("body"), bodyRanges(key.id(), true),
                    rs.wasNull() ? null : new MessageKey(quoted));
            }, key.id());
        }
    }

    /**
     * Unlike Function, map may throw SQLException, so lambdas can call ResultSet getters directly.
     */
    private interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    /**
     * try-with-resources closes the statement and result set even when a mapper fails. An empty
     * result gives an empty list.
     */
    private <T> List<T> query(String sql, RowMapper<T> mapper, Object... params) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1, hence i + 1.
                statement.setObject(i + 1, params[i]);
            }
            List<T> answer = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    answer.add(mapper.map(rs));
                }
            }
            return answer;
        } catch (SQLException e) {
            throw new IllegalStateException("Query failed: " + sql, e);
        }
    }

    /**
     * Maps every matching row, then keeps the first one; returns null when there is none.
     */
    private <T> T queryOne(String sql, RowMapper<T> mapper, Object... params) {
        List<T> answer = query(sql, mapper, params);
        return answer.isEmpty() ? null : answer.get(0);
    }

    /**
     * The ranges of a message's body, or of its quote's text when quote is true.
     */
    private List<BodyRange> bodyRanges(long messageId, boolean quote) {
        // Ordering by rowid gives a stable order. A NULL or unknown style makes valueOf throw.
        return query("SELECT * FROM body_range WHERE message_id = ? AND quote = ? ORDER BY rowid",
            rs -> new BodyRange(rs.getInt("start"), rs.getInt("length"), rs.getString("mention_aci"),
                BodyRange.Style.valueOf(rs.getString("style"))), messageId, quote);
    }

    /**
     * Reads a row joined with its recipient.
     */
    private static RecipientRecord recipient(ResultSet rs) throws SQLException {
        // Expects recipient_id and expire_messages in the current row, as every calling query
        // selects them.
        return new RecipientRecord(new RecipientKey(rs.getLong("recipient_id")), rs.getLong("expire_messages"));
    }

    /**
     * A NULL pni or aci maps to null. A malformed UUID, or a NULL or unknown phone_number_sharing
     * value, throws.
     */
    private static UserRecord user(ResultSet rs) throws SQLException {
        String pni = rs.getString("pni");
        return new UserRecord(recipient(rs), aci(rs.getString("aci")),
            pni == null ? null : ServiceId.PNI.from(UUID.fromString(pni)), rs.getString("username"),
            rs.getBytes("profile_key"), rs.getString("profile_given_name"), rs.getString("profile_family_name"),
            UserRecord.PhoneNumberSharing.valueOf(rs.getString("phone_number_sharing")));
    }

    /**
     * UUID.fromString throws IllegalArgumentException on text that is not a UUID.
     */
    private static ServiceId.ACI aci(String value) {
        return value == null ? null : ServiceId.ACI.from(UUID.fromString(value));
    }
}
