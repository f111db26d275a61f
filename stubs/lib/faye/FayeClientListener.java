// Stand-in for the Faye socket listener of the maker's chat SDK (not available): BaseSocketClient only names it as a parameter type.
package faye;

public interface FayeClientListener {
}
