CREATE TABLE IF NOT EXISTS account (aci TEXT, read_receipts INTEGER, typing_indicators INTEGER,
    stories_enabled INTEGER);
CREATE TABLE IF NOT EXISTS recipient (id INTEGER PRIMARY KEY, expire_messages INTEGER);
CREATE TABLE IF NOT EXISTS user (recipient_id INTEGER PRIMARY KEY, aci TEXT, pni TEXT, username TEXT,
    profile_key BLOB, profile_given_name TEXT, profile_family_name TEXT, phone_number_sharing TEXT);
CREATE TABLE IF NOT EXISTS groups (recipient_id INTEGER PRIMARY KEY, master_key BLOB, title TEXT,
    hide_story INTEGER, whitelisted INTEGER);
CREATE TABLE IF NOT EXISTS channel (id INTEGER PRIMARY KEY, recipient_id INTEGER, archived INTEGER);
CREATE TABLE IF NOT EXISTS message (id INTEGER PRIMARY KEY, channel_id INTEGER, sender_id INTEGER, body TEXT,
    date_sent INTEGER, expire_started INTEGER, expires_in INTEGER, receipt_type TEXT, receipt_timestamp INTEGER);
CREATE TABLE IF NOT EXISTS body_range (message_id INTEGER, quote INTEGER, start INTEGER, length INTEGER,
    mention_aci TEXT, style TEXT);
CREATE TABLE IF NOT EXISTS reaction (message_id INTEGER, recipient_id INTEGER, emoji TEXT, date_sent INTEGER,
    date_received INTEGER);
CREATE TABLE IF NOT EXISTS quote (message_id INTEGER PRIMARY KEY, body TEXT, quoted_message_id INTEGER);
