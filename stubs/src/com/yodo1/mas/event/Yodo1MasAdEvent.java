// Stand-in for the Yodo1 MAS ad event, which no registry serves here: callers only pass it on.
package com.yodo1.mas.event;

public class Yodo1MasAdEvent {
}
