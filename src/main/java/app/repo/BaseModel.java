/*
 * Declares an empty, non-final class with no fields or behaviour of its own.
 */
package app.repo;

public class BaseModel {
}
