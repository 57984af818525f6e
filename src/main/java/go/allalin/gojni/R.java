package go.allalin.gojni;

public final class R {
}
