/*
 * Marker interface with no methods; implementers share only the type.
 */
package app.cards.stack;

public interface ScrollHandler {
}
