/*
 * Wraps a single int type; events with the same type are equal, and the type itself serves as the
 * hash code.
 */
package app.events;

public final class MessageEvent {
    public int type;

    public MessageEvent(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            // A null or any other class compares unequal.
            return (obj instanceof MessageEvent) && this.type == ((MessageEvent) obj).type;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.type;
    }

    @Override
    public String toString() {
        return "MessageEvent(type=" + this.type + ")";
    }
}
