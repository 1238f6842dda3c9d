package de.selveza.billboard.block;

/**
 * Something that can claim and drive a {@link BillboardEngineBlockEntity}.
 */
public interface EngineController
{
    /** @return who holds this, as shown in messages. */
    String describe();

    /** Does the link still stand? */
    boolean isActive();
}
