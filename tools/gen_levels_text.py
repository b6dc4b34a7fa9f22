#!/usr/bin/env python3
"""Reference builder for D2, D6, D7 (levels, collision, text) + a simulation of the
Java readers in GameScreen.java.  Usage: gen_levels_text.py OUTDIR; writes OUTDIR/game/{D2,D6,D7}."""
import os, struct, sys

OUT = os.path.join(sys.argv[1] if len(sys.argv) > 1 else "out_resources", "game")

def s16(v): return struct.pack("<h", v)
def u8(v):  return struct.pack("<B", v & 0xFF)

# ---------------------------------------------------------------- text encoding
def enc_char(c):
    c = ord(c)
    if c == 0: raise ValueError("NUL not encodable")
    if c < 0x80: return bytes([c])
    if c < 0x4000: return bytes([0x80 | (c & 0x7F), c >> 7])
    return bytes([0x80 | (c & 0x7F), 0x80 | ((c >> 7) & 0x7F), c >> 14])
def enc_str(s):
    for bad in "&@":
        pass
    return b"".join(enc_char(ch) for ch in s) + b"\x00"

# ---------------------------------------------------------------- D2 (blocks)
EMPTY, SOLID, HALF = 0, 1, 2
def build_d2():
    blocks = [[0]*16, [1]*16, [0]*8 + [1]*8]      # block 2: top 2 tile rows empty, bottom 2 solid
    attrs = [0, 1]                                  # tile 0 passable, tile 1 floor
    b = u8(len(blocks)) + b"".join(bytes(t) for t in blocks) + u8(len(attrs) - 1) + bytes(attrs)
    return b

# ---------------------------------------------------------------- D6 (objects + maps)
def obj(x, y, code, flags=None, hitbox=0, sset=0):
    if flags is None: flags = 1 if code < 0 else 0      # markers stored already hidden (bit 0)
    # x, y, b0 frame(reset), b1 unused, b2 frame/marker, b3 flags, b4 unused, b5 (reset), b6 hitbox, b7 sprite set
    return s16(x) + s16(y) + bytes([0, 0, code & 0xFF, flags & 0xFF, 0, 0, hitbox & 0xFF, sset & 0xFF])
M_START, M_BOSS, M_PAIR3, M_PAIR2 = -1, -3, -4, -5

def section(records, start, end):
    b = s16(len(records)) + b"".join(records)
    assert start + len(b) <= end, (start, len(b), end)
    return b + bytes(end - start - len(b))

def grid(cols, rows, rowblock):
    return bytes([cols, rows]) + bytes(rowblock(r) for r in range(rows) for c in range(cols))

def static_row(r): return EMPTY if r < 2 else (HALF if r == 2 else SOLID)   # floor top y = 160
def city_row(r):   return HALF if r == 7 else EMPTY                          # floor top y = 480

def build_d6():
    d = b""
    d += section([obj(88, 71, M_START), obj(150, 144, M_PAIR2)], 0, 86)          # mode 6 garden
    d += section([obj(88, 87, M_START)], 86, 196)                                # mode 5 water
    d += section([obj(5200, 391, M_BOSS), obj(6400, 391, M_START)], 196, 1686)   # mode 2 city
    d += section([obj(88, 87, M_START)], 1686, 1700)                             # mode 4 desert
    d += section([obj(57, 170, M_START), obj(130, 165, M_PAIR3), obj(20, 160, M_PAIR2)], 1700, 1966)  # mode 9 title
    assert len(d) == 1966
    for off, m in ((1966, grid(8, 8, static_row)), (2032, grid(8, 8, static_row)),
                   (2098, grid(120, 8, city_row)), (3060, grid(8, 8, static_row)),
                   (3126, grid(8, 8, static_row))):
        assert len(d) == off, (len(d), off)
        d += m
    return d

# ---------------------------------------------------------------- D7
IDLE_ANIMS = (26, 27, 28, 29, 30, 34, 38, 39, 41, 42, 43)   # plain sequences of D5/D4 (0..61)
EVENT_ANIMS = (10, 11, 12)

LANGS = ["English", "Francais", "Deutsch", "Espanol", "Italiano"]
G0 = ["Menu", "Start", "-", "OK", "Back", "Next", "&1", "&2",
      "Start a new piglet? The old one is lost.",     # 8  t6  screen 16
      "Play with &1",                                  # 9  t7[0] screen 5
      "New piglet",                                    # 10 t7[1]
      "Welcome! Press a key.",                         # 11 t9  screen 4
      "Keep this piglet?",                             # 12 t10 screen 7
      "&1 @Age &2 @Day &3 of &4 @&5",                     # 13 t11 screen 25
      "Grow until day &1.",                            # 14 t12 screen 39
      "&1, your code: @&2 @&3",                          # 15 t13 screen 22
      "Best so far: &1",                               # 16 t14 screen 23
      "&2 scored &1 points.",                          # 17 t15 screen 31
      "Age &1 @Bonus &2 @&3 @Weight &4",                  # 18 t16 screen 32
      "&1 is unhappy and runs away!",                  # 19 t17 screen 36
      "&1 is too tired to play.",                      # 20 t18 screen 42
      "Opens on day &1.",                              # 21 t19 screen 28
      "&1 @Version &2",                                 # 22 t20 screen 9
      "Sound on?",                                     # 23 t21 screen 13
      "Continue", "Map", "Quit"]                       # 24-26 t26 screen 24
G1 = ["-"] * 56
G1[0] = "Help"
for i, n in enumerate(["Language", "Sound", "City", "About", "Desert", "Water", "Home", "Status", "Exit"]):
    G1[2 + i] = n
G1[11] = "Quit the game?"; G1[13] = "Name your piglet:"; G1[14] = "Results"; G1[15] = "You earned:"
G1[17] = "Enter your name:"
G1[22:26] = ["weak", "okay", "good", "strong"]
G1[26] = "New record!"; G1[28] = "Look after your piglet every day."; G1[29] = "Keep it fed and happy."
G1[30] = "Next stage reached!"; G1[32] = "Final stage!"; G1[33] = "Well done!"
G1[37] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 "
G1[38:48] = [" 0", ".-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"]
G1[50] = "Yes"; G1[51] = "No"; G1[55] = "&1"
G2 = ["-", "-", "Press a key.", "Let's see another piglet.", "A piglet is born!", "Here comes a piglet!", "A new piglet arrives!"]
G3 = ["-", "Try again?", "Your pig has left. Game over.", "-", "-", "Paused"]
G4 = ["Desert: left/right to catch the good items.", "Avoid the bad ones. Energy gone = game over.",
      "City: press left/right as a note hits the mark.", "Hits make your pig run faster.",
      "Then up/down while it slides as far as it can.",
      "Water: press the direction of a target to hit it.", "Do not hit the bad ones.",
      "Home: left/right picks an action, select does it.", "Watch the gauges and keep your piglet happy."]
GROUPS = [G0, G1, G2, G3, G4]

# Languages 1..4 in the order of the flags: French, German, Spanish, Italian. Each entry is
# {group: {index: text}}; what it leaves out (the "-" fillers, the &n-only items, the alphabet and
# the multi-tap key letters, which the code reads as data) stays as in English.
TR = [
    {0: {0: "Menu", 1: "Jouer", 4: "Retour", 5: "Suite",
         8: "Nouveau porcelet? L'ancien sera perdu.", 9: "Jouer avec &1", 10: "Nouveau porcelet",
         11: "Bienvenue! Appuie sur une touche.", 12: "Garder ce porcelet?",
         13: "&1 @Âge &2 @Jour &3 sur &4 @&5", 14: "Grandis jusqu'au jour &1.",
         15: "&1, ton code: @&2 @&3", 16: "Meilleur score: &1", 17: "&2 a marqué &1 points.",
         18: "Âge &1 @Bonus &2 @&3 @Poids &4", 19: "&1 est malheureux et s'enfuit!",
         20: "&1 est trop fatigué pour jouer.", 21: "Ouvre le jour &1.", 23: "Activer le son?",
         24: "Continuer", 25: "Carte", 26: "Quitter"},
     1: {0: "Aide", 2: "Langue", 3: "Son", 4: "Ville", 5: "À propos", 6: "Désert", 7: "Eau",
         8: "Maison", 9: "État", 10: "Sortie", 11: "Quitter le jeu?", 13: "Nomme ton porcelet:",
         14: "Résultats", 15: "Tu as gagné:", 17: "Ton nom:", 22: "faible", 23: "moyen",
         24: "bon", 25: "fort", 26: "Nouveau record!", 28: "Occupe-toi de ton porcelet chaque jour.",
         29: "Nourris-le et rends-le heureux.", 30: "Étape suivante atteinte!",
         32: "Dernière étape!", 33: "Bravo!", 50: "Oui", 51: "Non"},
     2: {2: "Appuie sur une touche.", 3: "Voyons un autre porcelet.", 4: "Un porcelet est né!",
         5: "Voici un porcelet!", 6: "Un nouveau porcelet arrive!"},
     3: {1: "Réessayer?", 2: "Ton cochon est parti. Fin du jeu.", 5: "Pause"},
     4: {0: "Désert: gauche/droite pour attraper les bons objets.",
         1: "Évite les mauvais. Plus d'énergie = fin du jeu.",
         2: "Ville: gauche/droite quand une note touche la marque.",
         3: "Chaque coup fait courir ton cochon plus vite.",
         4: "Puis haut/bas pendant qu'il glisse le plus loin possible.",
         5: "Eau: appuie vers une cible pour la toucher.", 6: "Ne touche pas les mauvais.",
         7: "Maison: gauche/droite choisit une action, OK la fait.",
         8: "Surveille les jauges et garde ton porcelet heureux."}},
    {0: {0: "Menü", 1: "Start", 4: "Zurück", 5: "Weiter",
         8: "Neues Ferkel? Das alte geht verloren.", 9: "Spielen mit &1", 10: "Neues Ferkel",
         11: "Willkommen! Drück eine Taste.", 12: "Dieses Ferkel behalten?",
         13: "&1 @Alter &2 @Tag &3 von &4 @&5", 14: "Wachse bis Tag &1.",
         15: "&1, dein Code: @&2 @&3", 16: "Bestwert: &1", 17: "&2 hat &1 Punkte.",
         18: "Alter &1 @Bonus &2 @&3 @Gewicht &4", 19: "&1 ist unglücklich und läuft weg!",
         20: "&1 ist zu müde zum Spielen.", 21: "Öffnet an Tag &1.", 23: "Ton an?",
         24: "Weiter", 25: "Karte", 26: "Beenden"},
     1: {0: "Hilfe", 2: "Sprache", 3: "Ton", 4: "Stadt", 5: "Info", 6: "Wüste", 7: "Wasser",
         8: "Zuhause", 9: "Status", 10: "Ende", 11: "Spiel beenden?", 13: "Name deines Ferkels:",
         14: "Ergebnis", 15: "Du bekommst:", 17: "Dein Name:", 22: "schwach", 23: "mittel",
         24: "gut", 25: "stark", 26: "Neuer Rekord!", 28: "Kümmere dich jeden Tag um dein Ferkel.",
         29: "Halte es satt und froh.", 30: "Nächste Stufe erreicht!", 32: "Letzte Stufe!",
         33: "Gut gemacht!", 50: "Ja", 51: "Nein"},
     2: {2: "Drück eine Taste.", 3: "Sehen wir ein anderes Ferkel.", 4: "Ein Ferkel ist geboren!",
         5: "Da kommt ein Ferkel!", 6: "Ein neues Ferkel kommt!"},
     3: {1: "Nochmal?", 2: "Dein Schwein ist fort. Spiel vorbei.", 5: "Pause"},
     4: {0: "Wüste: links/rechts, um gute Dinge zu fangen.",
         1: "Meide die schlechten. Keine Energie = Spielende.",
         2: "Stadt: links/rechts, wenn eine Note die Marke trifft.",
         3: "Treffer machen dein Schwein schneller.",
         4: "Dann hoch/runter, während es so weit wie möglich rutscht.",
         5: "Wasser: drück die Richtung eines Ziels, um es zu treffen.",
         6: "Triff nicht die schlechten.",
         7: "Zuhause: links/rechts wählt eine Aktion, OK führt sie aus.",
         8: "Achte auf die Anzeigen und halte dein Ferkel froh."}},
    {0: {0: "Menú", 1: "Jugar", 4: "Atrás", 5: "Seguir",
         8: "¿Nuevo cerdito? El viejo se pierde.", 9: "Jugar con &1", 10: "Nuevo cerdito",
         11: "¡Bienvenido! Pulsa una tecla.", 12: "¿Quedarte este cerdito?",
         13: "&1 @Edad &2 @Día &3 de &4 @&5", 14: "Crece hasta el día &1.",
         15: "&1, tu código: @&2 @&3", 16: "Mejor marca: &1", 17: "&2 hizo &1 puntos.",
         18: "Edad &1 @Extra &2 @&3 @Peso &4", 19: "&1 está triste y se escapa.",
         20: "&1 está muy cansado para jugar.", 21: "Abre el día &1.",
         22: "&1 @Versión &2", 23: "¿Activar sonido?", 24: "Continuar", 25: "Mapa", 26: "Salir"},
     1: {0: "Ayuda", 2: "Idioma", 3: "Sonido", 4: "Ciudad", 5: "Acerca de", 6: "Desierto", 7: "Agua",
         8: "Casa", 9: "Estado", 10: "Salir", 11: "¿Salir del juego?", 13: "Nombre del cerdito:",
         14: "Resultados", 15: "Has ganado:", 17: "Tu nombre:", 22: "débil", 23: "normal",
         24: "bueno", 25: "fuerte", 26: "¡Nuevo récord!", 28: "Cuida de tu cerdito cada día.",
         29: "Dale de comer y hazlo feliz.", 30: "¡Siguiente etapa!", 32: "¡Última etapa!",
         33: "¡Bien hecho!", 50: "Sí", 51: "No"},
     2: {2: "Pulsa una tecla.", 3: "Veamos otro cerdito.", 4: "¡Ha nacido un cerdito!",
         5: "¡Aquí llega un cerdito!", 6: "¡Llega un cerdito nuevo!"},
     3: {1: "¿Otra vez?", 2: "Tu cerdo se ha ido. Fin del juego.", 5: "Pausa"},
     4: {0: "Desierto: izquierda/derecha para coger lo bueno.",
         1: "Evita lo malo. Sin energía = fin del juego.",
         2: "Ciudad: izquierda/derecha cuando una nota llega a la marca.",
         3: "Los aciertos hacen correr más a tu cerdo.",
         4: "Luego arriba/abajo mientras se desliza lo más lejos posible.",
         5: "Agua: pulsa la dirección de un blanco para darle.", 6: "No le des a los malos.",
         7: "Casa: izquierda/derecha elige una acción, OK la hace.",
         8: "Vigila los indicadores y mantén feliz a tu cerdito."}},
    {0: {0: "Menu", 1: "Gioca", 4: "Indietro", 5: "Avanti",
         8: "Nuovo maialino? Il vecchio andrà perso.", 9: "Gioca con &1", 10: "Nuovo maialino",
         11: "Benvenuto! Premi un tasto.", 12: "Tenere questo maialino?",
         13: "&1 @Età &2 @Giorno &3 di &4 @&5", 14: "Cresci fino al giorno &1.",
         15: "&1, il tuo codice: @&2 @&3", 16: "Record: &1", 17: "&2 ha fatto &1 punti.",
         18: "Età &1 @Bonus &2 @&3 @Peso &4", 19: "&1 è infelice e scappa via!",
         20: "&1 è troppo stanco per giocare.", 21: "Apre il giorno &1.",
         22: "&1 @Versione &2", 23: "Attivare l'audio?", 24: "Continua", 25: "Mappa", 26: "Esci"},
     1: {0: "Aiuto", 2: "Lingua", 3: "Audio", 4: "Città", 5: "Info", 6: "Deserto", 7: "Acqua",
         8: "Casa", 9: "Stato", 10: "Esci", 11: "Uscire dal gioco?", 13: "Nome del maialino:",
         14: "Risultati", 15: "Hai guadagnato:", 17: "Il tuo nome:", 22: "debole", 23: "medio",
         24: "buono", 25: "forte", 26: "Nuovo record!", 28: "Cura il tuo maialino ogni giorno.",
         29: "Nutrilo e rendilo felice.", 30: "Fase successiva raggiunta!", 32: "Fase finale!",
         33: "Ben fatto!", 50: "Sì", 51: "No"},
     2: {2: "Premi un tasto.", 3: "Vediamo un altro maialino.", 4: "È nato un maialino!",
         5: "Ecco un maialino!", 6: "Arriva un nuovo maialino!"},
     3: {1: "Riprovare?", 2: "Il tuo maiale se n'è andato. Fine.", 5: "Pausa"},
     4: {0: "Deserto: sinistra/destra per prendere le cose buone.",
         1: "Evita quelle cattive. Senza energia = fine.",
         2: "Città: sinistra/destra quando una nota tocca il segno.",
         3: "I colpi fanno correre di più il tuo maiale.",
         4: "Poi su/giù mentre scivola il più lontano possibile.",
         5: "Acqua: premi la direzione di un bersaglio per colpirlo.", 6: "Non colpire quelli cattivi.",
         7: "Casa: sinistra/destra sceglie un'azione, OK la esegue.",
         8: "Guarda gli indicatori e tieni felice il tuo maialino."}}]
TEXTS = [GROUPS] + [[[t.get(gi, {}).get(i, s) for i, s in enumerate(g)] for gi, g in enumerate(GROUPS)] for t in TR]

def mid(g, i): return (g << 10) | i          # packed table entry -> message id (g<<16)|i
TABLES = {6: [mid(0, 8)], 7: [mid(0, 9), mid(0, 10)], 9: [mid(0, 11)], 10: [mid(0, 12)],
          11: [mid(0, 13)], 12: [mid(0, 14)], 13: [mid(0, 15)], 14: [mid(0, 16)], 15: [mid(0, 17)],
          16: [mid(0, 18)], 17: [mid(0, 19)], 18: [mid(0, 20)], 19: [mid(0, 21)], 20: [mid(0, 22)],
          21: [mid(0, 23)], 26: [mid(0, 24), mid(0, 25), mid(0, 26)], 28: [mid(0, 6), mid(0, 7)]}

def build_d7():
    d = bytearray()
    d += bytes([(-8) & 0xFF, (-16) & 0xFF, 16, 16]) * 14                      # 0..55 hitboxes
    FF = 0xFF
    rows = []
    for r in range(12):                                                      # 56..103 spawn y-staggers
        lane = [FF, FF, FF]; lane[r % 3] = 0; rows += lane + [0]
    d += bytes(rows)
    arm = []
    for r in range(11):                                                      # 104..147 item kinds
        # random rows 0..3 alternate pickups and hazards, so the catch game can be lost
        arm += ([1, 1, 1] if r < 4 and r % 2 == 0 else [0, 0, 0] if r < 4 else [0, 1, 0] if r < 8 else [1, 3, 1]) + [0]
    d += bytes(arm)
    d += bytes(3)                                                            # 148..150 unused
    d += bytes(IDLE_ANIMS)                                                    # 151..161 idle anims
    d += bytes(EVENT_ANIMS)                                                  # 162..164 event anims
    d += bytes([0, 0, 0, 0, 0, 2])                                           # 165..170 water target kinds
    assert len(d) == 171
    for s in LANGS: d += enc_str(s)                                          # message table @171
    offs = []                                                                # offs[language][group]
    for groups in TEXTS:
        offs.append([])
        for g in groups:
            offs[-1].append(len(d)); d += b"".join(enc_str(s) for s in g)
    assert len(d) <= 11576, len(d)
    d += bytes(11576 - len(d))
    d += u8(7)                                                               # archive of message table
    for gi, g in enumerate(GROUPS):
        d += u8(len(g)) + b"".join(u8(7) + s16(o[gi]) for o in offs)         # each language its own text
    assert len(d) == 11657
    for t in range(29):
        ent = TABLES.get(t, [])
        d += s16(len(ent)) + b"".join(s16(e - 65536 if e >= 32768 else e) for e in ent)
    return bytes(d), offs

# ---------------------------------------------------------------- reader simulations
class Stream:
    def __init__(self, b): self.b, self.p = b, 0
    def read(self):
        if self.p >= len(self.b): return -1
        v = self.b[self.p]; self.p += 1; return v
    def skip(self, n):
        n = max(0, min(n, len(self.b) - self.p)); self.p += n; return n
def rbyte(s):
    v = s.read(); return ((v + 128) & 0xFF) - 128 if v >= 0 else -1
def rshort(s):
    lo = s.read(); hi = s.read()
    v = (lo | (hi << 8)) & 0xFFFF if lo >= 0 and hi >= 0 else -1
    return v - 65536 if v >= 32768 else v

def sim_load_level(d2, d6, map_entry):
    s = Stream(d2); s.skip(0)
    n = rbyte(s); assert 1 <= n <= 127
    tiles = [rbyte(s) & 0xFF for _ in range(16 * n)]
    tc = (rbyte(s) & 0xFF) + 1; attrs = [rbyte(s) for _ in range(tc)]
    assert s.p == len(d2) and all(t < tc for t in tiles)
    s = Stream(d6); s.skip(map_entry)
    cols, rows = rbyte(s), rbyte(s); assert cols > 0 and rows > 0
    m = [rbyte(s) for _ in range(cols * rows)]
    assert all(0 <= c < n for c in m)
    return tiles, attrs, cols, rows, m

def tile_at(L, x, y):
    tiles, attrs, cols, rows, m = L
    bc, br = x >> 4, y >> 4
    i = (bc >> 2) + (br >> 2) * cols
    assert 0 <= i < len(m), ("tileAt out of map", x, y)
    return attrs[tiles[(m[i] << 4) + (bc & 3) + ((br & 3) << 2)]] & 0xF

def sim_mask(d6, mode2):
    s = Stream(d6)
    s.skip({6: 0, 5: 86, 4: 1686, 2: 196}.get(mode2, 1700))
    n = rshort(s); assert n >= 1
    objs = [(rshort(s), rshort(s), [rbyte(s) for _ in range(8)]) for _ in range(n)]
    img = [o[2][2] + (o[2][7] << 16) for o in objs]
    marker = 0
    for i, v in enumerate(img):
        if v in (-1, -3): marker = i
    return objs, img, marker

def sim_text(d7, files):
    def load(pageId, page):
        s = Stream(d7); s.skip(11576)
        off, arch, cnt = 171, 171, 5
        if pageId != -2:
            s.read()
            for e in range(pageId + 1):
                t = s.read(); k = 0
                while k <= page: arch = s.read(); off = rshort(s); k += 1
                if e == pageId: cnt = t
                while k < 5: s.read(); rshort(s); k += 1
        else:
            arch = s.read()
        a = Stream(files["D%d" % arch]); a.skip(off)
        out = []
        for _ in range(cnt):
            chars = []; b = a.read()
            while b != 0:
                assert b != -1, "EOF inside string -> endless loop in Java"
                code = b & 127
                if b & 128:
                    b = a.read(); code |= (b & 127) << 7
                    if b & 128: b = a.read(); code |= b << 14
                chars.append(chr(code & 0xFFFF)); b = a.read()
            out.append("".join(chars))
        return out
    res = {"msgtable": load(-2, 0)}
    for page in range(5):
        res[page] = [load(g, page) for g in range(5)]
    s = Stream(d7); s.skip(11657); tabs = []
    for i in range(29):
        c = rshort(s); assert c >= 0
        tabs.append([((p & 0xFC00) << 6) | (p & 1023) for p in (rshort(s) for _ in range(c))])
    return res, tabs

def draw_text(buffer, messages, maxWidth, cw=6):
    """Port of GameScreen.2 drawText (flags 0), font = cw px per char. Returns drawn lines."""
    text = buffer; pos = 0; consumed = 0; line = ""; length = len(text); out = []; guard = 0
    while consumed < length:
        guard += 1; assert guard < 10000, "drawText does not terminate"
        space = text.find(" ", pos)
        if space == -1: space = len(text) - 1
        word = text[pos:space + 1]
        breakAt = word.find("@")
        if breakAt != -1:
            word = word[:breakAt]; consumed += 1
        elif "&" in word:
            n = 0; end = 1
            while end < len(word):
                ch = word[end]
                if ch < "0" or ch > "9": break
                n = 10 * n + ord(ch) - 48; end += 1
            rep = messages[n - 1]
            assert n >= 1 and rep is not None, ("bad &N", buffer)
            text = text[:pos] + rep + text[pos + end:]
            consumed += end; length += len(rep); word = ""
        else:
            pos += len(word)
        width = cw * len(word + line)
        if width > maxWidth or consumed + len(line) >= length or breakAt != -1:
            if breakAt != -1:
                if width < maxWidth:
                    line += word; pos += breakAt + 1
                word = ""
            out.append(line.replace("\u00a7", " "))
            consumed += len(line); line = ""
        line += word
    return out

def main():
    os.makedirs(OUT, exist_ok=True)
    d2, d6 = build_d2(), build_d6()
    d7, offs = build_d7()
    for n, b in (("D2", d2), ("D6", d6), ("D7", d7)):
        open(os.path.join(OUT, n), "wb").write(b)
    print("sizes: D2=%d D6=%d D7=%d  text group offsets=%s" % (len(d2), len(d6), len(d7), offs[0]))
    # --- levels
    for mode, entry in ((6, 1966), (5, 2032), (2, 2098), (4, 3060), (9, 3126)):
        L = sim_load_level(d2, d6, entry)
        objs, img, mk = sim_mask(d6, mode)
        x, y = objs[mk][0], objs[mk][1]
        py = y - 10 if mode == 9 else y + 73
        W, H = L[2] * 64, L[3] * 64
        print("mode %d: map %dx%d blocks (%dx%d px), %d objs, marker #%d -> player (%d,%d)"
              % (mode, L[2], L[3], W, H, len(objs), mk, x, py))
        bs, ch = (x + 31, y) if mode == 9 else (x, py)
        if mode == 2: bs -= 48
        if mode == 4: ch -= 48
        if mode == 6: bs, ch = bs - 4, ch - 48
        cx = min(bs - 88, W - 176); cx = max(cx, 0); cy = max(min(ch - 96, H - 192), 0)
        assert (W - 1 - cx) >> 4 >= 11 and W - cx >= 193, "right-edge column gap"
        print("   camera (%d,%d); player on screen (%d,%d)" % (cx, cy, x - cx, py + (16 if mode == 2 else 0) - cy))
        if mode in (2, 4):
            probe = py + (16 if mode == 2 else 0)
            assert tile_at(L, x, probe) == 1 and tile_at(L, x, probe - 1) == 0, "player not standing on floor"
            xs = [x - 44, x, x + 44] if mode == 4 else range(0, W, 16)
            for xx in xs: assert tile_at(L, xx, probe) == 1
        if mode == 2:
            boss = [o for o, v in zip(objs, img) if v == -3][0][0]
            assert boss < x and mk == len(objs) - 1 or img[mk] == -1
            print("   run %d px to bossX=%d, slide room %d px" % (x - boss, boss, boss))
    # --- text
    files = {"D7": d7}
    res, tabs = sim_text(d7, files)
    assert len(res["msgtable"]) == 5
    need = {0: 6, 1: 56, 2: 7, 3: 6, 4: 9}
    for page in range(5):
        for g in range(5): assert len(res[page][g]) >= need[g] and res[page][g] == TEXTS[page][g]
    for t in (6, 7, 9, 11): assert 1 <= len(tabs[t]) <= 7
    for t, n in ((21, 1), (10, 1), (13, 1), (14, 1), (19, 1), (20, 1), (26, 3), (28, 2), (17, 1), (15, 1), (16, 1), (12, 1), (18, 1)):
        assert len(tabs[t]) >= n, t
    for t in tabs:
        for mid_ in t:
            g, i = mid_ >> 16, mid_ & 0xFFFF
            assert g <= 4 and i < len(GROUPS[g])
    for g in (g for groups in TEXTS for g in groups):
        for s in g:
            w = s.split(" ")
            for word in w:
                parts = word.split("@")      # text before an '@' in the same word is drawn literally
                assert all("&" not in q for q in parts[:-1]), s
                q = parts[-1]
                if "&" in q: assert q[0] == "&" and q[1:2].isdigit(), s
    msgs = ["Bob", "12", "60", "120", "okay", "x", "y"] + [None] * 13
    for g in (g for groups in TEXTS for g in groups):
        for t in g:
            lines = draw_text(t, msgs, 166)
            assert lines is not None
    for t in ("&1 @Age &2 @Day &3 of &4 @&5", "&1, your code: @&2 @&3"):
        print("   drawText", repr(t), "->", draw_text(t, msgs, 166))
    print("text OK; tables:", {i: [hex(v) for v in t] for i, t in enumerate(tabs) if t})

if __name__ == "__main__":
    main()
