/*
 * Prints a backup frame for every record in the SQLite storage file named by the first argument.
 * One converter is shared across all steps, so later frames can point to recipients it has already
 * converted.
 */
package io.pelvilin.equation.backup;

import io.pelvilin.equation.data.SqliteStorageBean;
import io.pelvilin.equation.data.UserRecord;

import org.whispersystems.signalservice.api.push.ServiceId;

/*
 * Prints the backup frames of a SQLite storage file: recipients, then chats, then chat items
 */
public class BackupExample {

    public static void main(String[] args) throws Exception {
        SqliteStorageBean storage = new SqliteStorageBean(args[0]);
        Converter converter = new Converter(storage);
        ServiceId.ACI myAci = storage.account().getAci();
        for (UserRecord user : storage.getUserData().findAll()) {
            // myAci must not be null. A user whose ACI matches gets the self and account frames;
            // every other user gets a contact frame.
            if (myAci.equals(user.aci())) {
                converter.createAccountFrames(user).forEach(System.out::print);
            } else {
                System.out.print(converter.createContactFrame(user));
            }
        }
        // Groups and chats come after all users, and chat items come last, so each one follows the
        // recipients it points to.
        storage.getGroupData().findAll().forEach(group -> System.out.print(converter.createGroupFrame(group)));
        storage.getChannelData().findAll().forEach(channel -> System.out.print(converter.createChatFrame(channel)));
        storage.getMessageData().findAll().forEach(message -> System.out.print(converter.createChatItemFrame(message)));
    }
}
