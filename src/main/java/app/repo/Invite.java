/*
 * A serializable value object for an invite, made of a required code and an optional person name;
 * both fields are compared, hashed and printed.
 */
package app.repo;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Invite implements Serializable {
    public String inviteCode;
    public String personName;

    public Invite(String inviteCode, String personName) {
        // inviteCode is checked non-null here and in setInviteCode, while personName has no check
        // and may be null.
        Intrinsics.checkNotNullParameter(inviteCode, "inviteCode");
        this.inviteCode = inviteCode;
        this.personName = personName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Invite) {
                Invite invite = (Invite) obj;
                // Both fields are compared with null-safe equals, and a mismatch in either one
                // makes the invites unequal.
                if (!Intrinsics.areEqual(this.inviteCode, invite.inviteCode) || !Intrinsics.areEqual(this.personName, invite.personName)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public final String getInviteCode() {
        return this.inviteCode;
    }

    public final String getPersonName() {
        return this.personName;
    }

    @Override
    public int hashCode() {
        String code = this.inviteCode;
        int i = 0;
        // The hash is the code hash times 31 plus the name hash, with null as 0, so a code hash of
        // 5 and a null name give 155.
        int hashCode = (code != null ? code.hashCode() : 0) * 31;
        String name = this.personName;
        if (name != null) {
            i = name.hashCode();
        }
        return hashCode + i;
    }

    public final void setInviteCode(String inviteCode) {
        Intrinsics.checkNotNullParameter(inviteCode, "<set-?>");
        this.inviteCode = inviteCode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Invite(inviteCode=");
        sb.append(this.inviteCode);
        sb.append(", personName=");
        sb.append(this.personName);
        sb.append(")");
        return sb.toString();
    }
}
