/*
 * Empty interface: declares no constants or methods for implementers to inherit.
 */
package com.melvalia.voice.constants;

public interface IVoiceChangerConstants {
}
