/*
 * bantumigl: the game behind BantumiActivity and BantumiRenderer. It keeps one State for each
 * activity in its mPrivData, runs the menu, the game against the computer and the network game
 * (over its own TCP sockets, or over the Java link that ConnectionThread runs), and draws with
 * OpenGL ES 1.x. Calls come from the UI thread, the GL thread and connection threads, so the state
 * is locked. The library's own threads never call Java: what they have to tell the activity
 * (progress finished, a warning) waits for the next frame.
 */
#include <jni.h>
#include <GLES/gl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include "game.h"

/* BantumiActivity's button codes */
enum { KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT, KEY_SELECT, KEY_START, KEY_ESC };
enum { MENU, WAIT, PLAY };	/* WAIT: the multiplayer dialogs or a connection are under way */
enum { COMPUTER, TCP, JAVA };	/* the opponent */
enum { ITEM_PLAY, ITEM_MULTIPLAYER, ITEM_LEVEL, ITEM_NUM, ITEM_EXIT, ITEMS };
enum { NONE, FINISH, WARN };	/* what the next frame tells the activity */

#define LEVEL_MIN 1
#define LEVEL_MAX 5
#define NUM_MIN 3
#define NUM_MAX 6
#define COMPUTER_DELAY 600	/* ms */
#define R_string_connection_closed_msg 0x7f05001a

/*
 * A font from BantumiRenderer.createFont. Its glyph file has a line "firstChar charCount", then
 * one line of 8 numbers for each character from firstChar on:
 * code x y width height xoffset yoffset advance
 * x y width height: the glyph's box in the bitmap; xoffset yoffset: where the box is drawn from
 * the pen position and the top of the line; advance: how far the pen then moves. All in pixels.
 */
typedef struct {
	GLuint tex;
	int width, height, first, count, line;
	int *info;
} Font;

typedef struct {
	pthread_mutex_t lock;
	pthread_cond_t ended;
	int level, num, exit;
	int mode, item, cursor;
	int opponent, host, seeded;	/* seeded: the network game has its number of seeds */
	long long computer_time;
	Game game;
	int pending;
	char warning[200];	/* empty: the connection was closed */
	int link;	/* bumped whenever a connection ends, so that its thread lets it go quietly */
	int fd;		/* the socket that the TCP thread waits on, or -1 */
	int threads;
	int width, height, cell, x0, y0, line;
	Font font[2];	/* numfont, textfont */
} State;

typedef struct {
	State *s;
	int link, port;
	char *hostname;	/* NULL: host */
} Connection;

static jfieldID priv_data(JNIEnv *env, jobject activity) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, activity), "mPrivData", "J");
}

static State *get(JNIEnv *env, jobject activity) {
	return (State *)(intptr_t)(*env)->GetLongField(env, activity, priv_data(env, activity));
}

static void call(JNIEnv *env, jobject activity, const char *name, const char *sig, ...) {
	va_list args;
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, activity), name, sig);
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, activity, m, args);
	va_end(args);
}

static void tell(State *s, int what, const char *msg) {
	s->pending = what;
	snprintf(s->warning, sizeof s->warning, "%s", msg ? msg : "");
}

static void send_byte(State *s, JNIEnv *env, jobject activity, int value) {
	unsigned char c = value;
	if(s->opponent == TCP) {
		send(s->fd, &c, 1, MSG_NOSIGNAL);
	} else {
		jbyteArray data = (*env)->NewByteArray(env, 1);
		(*env)->SetByteArrayRegion(env, data, 0, 1, (jbyte *)&c);
		call(env, activity, "writeOutputData", "([B)V", data);
	}
}

static void start_game(State *s, int opponent) {
	game_start(&s->game, s->num, 0);
	s->mode = PLAY;
	s->opponent = opponent;
	s->cursor = 0;
	s->computer_time = 0;
}

/* The link is up: the host moves first, once the next frame has sent the number of seeds. */
static void connected(State *s) {
	start_game(s, s->opponent);
	s->seeded = 0;
	s->game.turn = !s->host;
	tell(s, FINISH, NULL);
}

/* The link failed or closed: a warning, unless the player left or the game had ended. */
static void link_lost(State *s, const char *msg) {
	if(s->mode == WAIT || (s->mode == PLAY && !s->game.over)) {
		tell(s, WARN, msg);
		s->mode = MENU;
	}
	s->link++;
}

/* Ends the current connection: its thread wakes, if it waits on a socket, and lets it go. */
static void cut(State *s) {
	s->link++;
	if(s->fd >= 0) {
		shutdown(s->fd, SHUT_RDWR);
	}
}

/* The player leaves a connection or a network game. */
static void leave(State *s, JNIEnv *env, jobject activity) {
	cut(s);
	call(env, activity, "closeConnection", "()V");
	s->mode = MENU;
}

static void input(State *s, const jbyte *data, int length) {
	int i, c;
	for(i = 0; i < length && s->mode == PLAY; i++) {
		c = (unsigned char)data[i];
		if(!s->seeded) {
			game_start(&s->game, c, 1);
			s->seeded = 1;
		} else if(c < PITS && s->game.turn == 1) {
			game_move(&s->game, 7 + c);
		}
	}
}

static void own_move(State *s, JNIEnv *env, jobject activity, int pit) {
	s->cursor = pit;
	if(s->game.turn == 0 && (s->opponent == COMPUTER || s->seeded) && game_move(&s->game, pit)
			&& s->opponent != COMPUTER) {
		send_byte(s, env, activity, pit);
	}
}

static void take_item(State *s, JNIEnv *env, jobject activity) {
	switch(s->item) {
	case ITEM_PLAY:
		start_game(s, COMPUTER);
		break;
	case ITEM_MULTIPLAYER:
		s->mode = WAIT;
		call(env, activity, "showMultiplayerDialog", "()V");
		break;
	case ITEM_LEVEL:
		s->level = (s->level < LEVEL_MAX) ? s->level + 1 : LEVEL_MIN;
		break;
	case ITEM_NUM:
		s->num = (s->num < NUM_MAX) ? s->num + 1 : NUM_MIN;
		break;
	case ITEM_EXIT:
		s->exit = 1;
		break;
	}
}

/* Hands the socket that the thread now waits on to the state, unless the player has left. */
static int watch(Connection *c, int fd) {
	State *s = c->s;
	int current;
	pthread_mutex_lock(&s->lock);
	current = (c->link == s->link);
	if(current) {
		s->fd = fd;
	}
	pthread_mutex_unlock(&s->lock);
	return current;
}

static void *tcp_thread(void *arg) {
	Connection *c = arg;
	State *s = c->s;
	int fd = -1, listener, one = 1, n;
	char port[8], msg[200] = "";
	jbyte buf[100];
	struct addrinfo hints, *addresses, *a;
	if(!c->hostname) {
		struct sockaddr_in address;
		memset(&address, 0, sizeof address);
		address.sin_family = AF_INET;
		address.sin_port = htons(c->port);
		listener = socket(AF_INET, SOCK_STREAM, 0);
		setsockopt(listener, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
		if(watch(c, listener) && !bind(listener, (struct sockaddr *)&address, sizeof address)
				&& !listen(listener, 1)) {
			fd = accept(listener, NULL, NULL);
		}
		snprintf(msg, sizeof msg, "%s", strerror(errno));
		watch(c, -1);
		close(listener);
	} else {
		memset(&hints, 0, sizeof hints);
		hints.ai_socktype = SOCK_STREAM;
		snprintf(port, sizeof port, "%d", c->port);
		n = getaddrinfo(c->hostname, port, &hints, &addresses);
		if(n) {
			snprintf(msg, sizeof msg, "%s: %s", c->hostname, gai_strerror(n));
		} else {
			for(a = addresses; a && fd < 0; a = a->ai_next) {
				fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
				if(!watch(c, fd) || connect(fd, a->ai_addr, a->ai_addrlen)) {
					snprintf(msg, sizeof msg, "%s: %s", c->hostname, strerror(errno));
					watch(c, -1);
					close(fd);
					fd = -1;
				}
			}
			freeaddrinfo(addresses);
		}
	}
	pthread_mutex_lock(&s->lock);
	if(c->link != s->link) {
		if(fd >= 0) {
			close(fd);
		}
		fd = -1;
	} else if(fd >= 0) {
		s->fd = fd;
		connected(s);
	} else {
		link_lost(s, msg);
	}
	pthread_mutex_unlock(&s->lock);
	if(fd >= 0) {
		while((n = recv(fd, buf, sizeof buf, 0)) > 0) {
			pthread_mutex_lock(&s->lock);
			if(c->link == s->link) {
				input(s, buf, n);
			}
			pthread_mutex_unlock(&s->lock);
		}
		pthread_mutex_lock(&s->lock);
		if(c->link == s->link) {
			link_lost(s, NULL);
		}
		if(s->fd == fd) {
			s->fd = -1;
		}
		pthread_mutex_unlock(&s->lock);
		close(fd);
	}
	pthread_mutex_lock(&s->lock);
	s->threads--;
	pthread_cond_signal(&s->ended);
	pthread_mutex_unlock(&s->lock);
	free(c->hostname);
	free(c);
	return NULL;
}

JNIEXPORT void JNICALL Java_st_martin_bantumi_BantumiActivity_init(JNIEnv *env, jobject activity) {
	State *s = calloc(1, sizeof *s);
	pthread_mutexattr_t attr;
	pthread_mutexattr_init(&attr);
	pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&s->lock, &attr);
	pthread_cond_init(&s->ended, NULL);
	s->level = 3;
	s->num = 4;
	s->fd = -1;
	(*env)->SetLongField(env, activity, priv_data(env, activity), (jlong)(intptr_t)s);
}

JNIEXPORT void JNICALL Java_st_martin_bantumi_BantumiActivity_close(JNIEnv *env, jobject activity) {
	State *s = get(env, activity);
	int i;
	if(!s) {	// an activity that was never created
		return;
	}
	pthread_mutex_lock(&s->lock);
	cut(s);
	while(s->threads) {
		pthread_cond_wait(&s->ended, &s->lock);
	}
	pthread_mutex_unlock(&s->lock);
	for(i = 0; i < 2; i++) {
		free(s->font[i].info);
	}
	pthread_mutex_destroy(&s->lock);
	pthread_cond_destroy(&s->ended);
	free(s);
}

JNIEXPORT void JNICALL Java_st_martin_bantumi_BantumiActivity_setLevelNum(JNIEnv *env,
		jobject activity, jint level, jint num) {
	State *s = get(env, activity);
	pthread_mutex_lock(&s->lock);
	// -1 means nothing was saved yet: the defaults stay.
	if(level >= LEVEL_MIN && level <= LEVEL_MAX) {
		s->level = level;
	}
	if(num >= NUM_MIN && num <= NUM_MAX) {
		s->num = num;
	}
	pthread_mutex_unlock(&s->lock);
}

JNIEXPORT jint JNICALL Java_st_martin_bantumi_BantumiActivity_getLevel(JNIEnv *env, jobject activity) {
	return get(env, activity)->level;
}

JNIEXPORT jint JNICALL Java_st_martin_bantumi_BantumiActivity_getNum(JNIEnv *env, jobject activity) {
	return get(env, activity)->num;
}

JNIEXPORT jboolean JNICALL Java_st_martin_bantumi_BantumiActivity_shouldExit(JNIEnv *env,
		jobject activity) {
	return get(env, activity)->exit;
}

static void button(State *s, JNIEnv *env, jobject activity, int type) {
	int step = (type == KEY_LEFT) ? -1 : 1;
	if(s->mode == MENU) {
		switch(type) {
		case KEY_UP:
		case KEY_DOWN:
			s->item = (s->item + ((type == KEY_UP) ? ITEMS - 1 : 1)) % ITEMS;
			break;
		case KEY_LEFT:
		case KEY_RIGHT:
			if(s->item == ITEM_LEVEL && s->level + step >= LEVEL_MIN && s->level + step <= LEVEL_MAX) {
				s->level += step;
			} else if(s->item == ITEM_NUM && s->num + step >= NUM_MIN && s->num + step <= NUM_MAX) {
				s->num += step;
			}
			break;
		case KEY_SELECT:
		case KEY_START:
			take_item(s, env, activity);
			break;
		case KEY_ESC:
			s->exit = 1;
			break;
		}
	} else if(type == KEY_ESC || (s->mode == PLAY && s->game.over && type >= KEY_SELECT)) {
		if(s->mode == WAIT || s->opponent != COMPUTER) {
			leave(s, env, activity);
		}
		s->mode = MENU;
	} else if(s->mode == PLAY && (type == KEY_LEFT || type == KEY_RIGHT)) {
		s->cursor = (s->cursor + PITS + step) % PITS;
	} else if(s->mode == PLAY && type >= KEY_SELECT) {
		own_move(s, env, activity, s->cursor);
	}
}

JNIEXPORT void JNICALL Java_st_martin_bantumi_BantumiActivity_handleButton(JNIEnv *env,
		jobject activity, jint type) {
	State *s = get(env, activity);
	pthread_mutex_lock(&s->lock);
	button(s, env, activity, type);
	pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_st_martin_bantumi_BantumiActivity_handleClick(JNIEnv *env,
		jobject activity, jint x, jint y) {
	State *s = get(env, activity);
	int top, col, row;
	pthread_mutex_lock(&s->lock);
	if(!s->cell) {	// no surface yet
		pthread_mutex_unlock(&s->lock);
		return;
	}
	top = (s->height - ITEMS * s->line) / 2;
	col = (x - s->x0) / s->cell;
	row = (y - s->y0) / s->cell;
	if(s->mode == MENU && y >= top && (y - top) / s->line < ITEMS) {
		s->item = (y - top) / s->line;
		take_item(s, env, activity);
	} else if(s->mode == PLAY && s->game.over) {
		button(s, env, activity, KEY_SELECT);
	} else if(s->mode == PLAY && x >= s->x0 && y >= s->y0 && row == 1 && col >= 1 && col <= PITS) {
		own_move(s, env, activity, col - 1);
	}
	pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_st_martin_bantumi_BantumiActivity_doConnect(JNIEnv *env,
		jobject activity, jstring hostname, jint port) {
	State *s = get(env, activity);
	Connection *c = calloc(1, sizeof *c);
	pthread_t thread;
	pthread_mutex_lock(&s->lock);
	c->s = s;
	c->link = s->link;
	c->port = port;
	if(hostname) {
		const char *name = (*env)->GetStringUTFChars(env, hostname, NULL);
		c->hostname = strdup(name);
		(*env)->ReleaseStringUTFChars(env, hostname, name);
	}
	s->opponent = TCP;
	s->host = !hostname;
	s->threads++;
	pthread_create(&thread, NULL, tcp_thread, c);
	pthread_detach(thread);
	pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_st_martin_bantumi_BantumiActivity_initJavaConnection(JNIEnv *env,
		jobject activity, jboolean host) {
	State *s = get(env, activity);
	pthread_mutex_lock(&s->lock);
	if(s->mode == WAIT) {
		s->opponent = JAVA;
		s->host = host;
	}
	pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_st_martin_bantumi_BantumiActivity_setConnectionStatus(JNIEnv *env,
		jobject activity, jboolean connected_now, jstring msg) {
	State *s = get(env, activity);
	pthread_mutex_lock(&s->lock);
	if(s->opponent == JAVA && connected_now && s->mode == WAIT) {
		connected(s);
	} else if(s->opponent == JAVA && !connected_now && s->mode != MENU) {
		const char *text = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;
		link_lost(s, text);
		if(text) {
			(*env)->ReleaseStringUTFChars(env, msg, text);
		}
	}
	pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_st_martin_bantumi_BantumiActivity_handleInputData(JNIEnv *env,
		jobject activity, jbyteArray data, jint length) {
	State *s = get(env, activity);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	pthread_mutex_lock(&s->lock);
	if(s->opponent == JAVA) {
		input(s, bytes, length);
	}
	pthread_mutex_unlock(&s->lock);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

/* Drawing */

static const GLfloat PIT_COLOUR[] = { 0.55f, 0.33f, 0.15f }, STORE_COLOUR[] = { 0.4f, 0.22f, 0.1f },
	CURSOR_COLOUR[] = { 0.95f, 0.65f, 0.2f }, TEXT_COLOUR[] = { 1, 1, 1 },
	SELECTED_COLOUR[] = { 0.1f, 0.1f, 0.1f };

static void rect(float x, float y, float w, float h, const GLfloat *colour) {
	GLfloat v[] = { x, y, x + w, y, x, y + h, x + w, y + h };
	glColor4f(colour[0], colour[1], colour[2], 1);
	glVertexPointer(2, GL_FLOAT, 0, v);
	glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
}

static const int *glyph(const Font *f, int c) {
	c -= f->first;
	return (f->info && c >= 0 && c < f->count) ? f->info + 8 * c : NULL;
}

/* Draws text centred on x, its line's top at y, in a font scaled to the given line height. */
static void text(const Font *f, const char *t, float x, float y, float line, const GLfloat *colour) {
	const int *g;
	const char *c;
	float scale = f->line ? line / f->line : 0, width = 0;
	for(c = t; *c; c++) {
		if((g = glyph(f, *c))) {
			width += g[7] * scale;
		}
	}
	x -= width / 2;
	glColor4f(colour[0], colour[1], colour[2], 1);
	glEnable(GL_TEXTURE_2D);
	glBindTexture(GL_TEXTURE_2D, f->tex);
	glEnableClientState(GL_TEXTURE_COORD_ARRAY);
	for(c = t; *c; c++) {
		if(!(g = glyph(f, *c))) {
			continue;
		}
		float gx = x + g[5] * scale, gy = y + g[6] * scale, gw = g[3] * scale, gh = g[4] * scale;
		float u0 = (float)g[1] / f->width, v0 = (float)g[2] / f->height;
		float u1 = (float)(g[1] + g[3]) / f->width, v1 = (float)(g[2] + g[4]) / f->height;
		GLfloat v[] = { gx, gy, gx + gw, gy, gx, gy + gh, gx + gw, gy + gh };
		GLfloat uv[] = { u0, v0, u1, v0, u0, v1, u1, v1 };
		glVertexPointer(2, GL_FLOAT, 0, v);
		glTexCoordPointer(2, GL_FLOAT, 0, uv);
		glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
		x += g[7] * scale;
	}
	glDisableClientState(GL_TEXTURE_COORD_ARRAY);
	glDisable(GL_TEXTURE_2D);
}

static void draw_menu(State *s) {
	char line[40];
	int i, top = (s->height - ITEMS * s->line) / 2;
	for(i = 0; i < ITEMS; i++) {
		const char *items[] = { "Play against the computer", "Multiplayer", "Level: %d",
			"Seeds: %d", "Exit" };
		snprintf(line, sizeof line, items[i], (i == ITEM_LEVEL) ? s->level : s->num);
		if(i == s->item) {
			rect(s->width / 8, top + i * s->line, s->width * 3 / 4, s->line, CURSOR_COLOUR);
		}
		text(&s->font[1], line, s->width / 2, top + i * s->line + s->line / 5, s->line * 0.6f,
			(i == s->item) ? SELECTED_COLOUR : TEXT_COLOUR);
	}
}

static void draw_game(State *s) {
	Game *g = &s->game;
	char line[40];
	int i, col, store, cell = s->cell, pad = cell / 10;
	for(i = 0; i < BOARD; i++) {
		store = (i % 7 == PITS);
		col = (i < 7) ? i + 1 : 13 - i;	// store 6 in column 7, store 13 in column 0
		float x = s->x0 + col * cell + pad, y = s->y0 + ((!store && i < 7) ? cell : 0) + pad;
		rect(x, y, cell - 2 * pad, (store ? 2 * cell : cell) - 2 * pad, store ? STORE_COLOUR
			: (i == s->cursor && g->turn == 0 && !g->over) ? CURSOR_COLOUR : PIT_COLOUR);
		snprintf(line, sizeof line, "%d", g->pit[i]);
		text(&s->font[0], line, x + cell / 2 - pad, y + (store ? cell : cell / 2) - pad - cell / 4,
			cell / 2, TEXT_COLOUR);
	}
	if(g->over) {
		snprintf(line, sizeof line, "%s %d : %d", (g->pit[6] > g->pit[13]) ? "You win"
			: (g->pit[6] < g->pit[13]) ? "You lose" : "Draw", g->pit[6], g->pit[13]);
	} else {
		snprintf(line, sizeof line, "%s", (!s->seeded && s->opponent != COMPUTER) ? "Waiting for the host"
			: !g->turn ? "Your turn" : (s->opponent == COMPUTER) ? "Computer's turn" : "Opponent's turn");
	}
	text(&s->font[1], line, s->width / 2, s->y0 - s->line, s->line * 0.6f, TEXT_COLOUR);
}

JNIEXPORT void JNICALL Java_st_martin_bantumi_BantumiRenderer_nativeOnSurfaceCreated(JNIEnv *env,
		jobject renderer, jobject activity) {
	glClearColor(0.05f, 0.3f, 0.15f, 1);
	glDisable(GL_DEPTH_TEST);
	glEnable(GL_BLEND);
	glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
	glEnableClientState(GL_VERTEX_ARRAY);
}

JNIEXPORT void JNICALL Java_st_martin_bantumi_BantumiRenderer_nativeOnSurfaceChanged(JNIEnv *env,
		jobject renderer, jobject activity, jint width, jint height) {
	State *s = get(env, activity);
	pthread_mutex_lock(&s->lock);
	glViewport(0, 0, width, height);
	glMatrixMode(GL_PROJECTION);
	glLoadIdentity();
	// Pixels with the origin at the top left, as touches come.
	glOrthof(0, width, height, 0, -1, 1);
	glMatrixMode(GL_MODELVIEW);
	glLoadIdentity();
	s->width = width;
	s->height = height;
	s->cell = (width / 8 < height / 4) ? width / 8 : height / 4;
	s->x0 = (width - 8 * s->cell) / 2;
	s->y0 = (height - 2 * s->cell) / 2;
	s->line = (width / 10 < height / 8) ? width / 10 : height / 8;
	pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_st_martin_bantumi_BantumiRenderer_setFont(JNIEnv *env, jobject renderer,
		jobject activity, jboolean is_text, jbyteArray pixels, jboolean has_alpha, jint width,
		jint height, jintArray info, jint firstchar, jint charcount, jint info_count) {
	State *s = get(env, activity);
	Font *f = &s->font[is_text ? 1 : 0];
	jbyte *rgba = (*env)->GetByteArrayElements(env, pixels, NULL);
	unsigned char *alpha = malloc(width * height);
	int i;
	// The glyphs are white on black when the bitmap has no alpha: green serves as the alpha.
	for(i = 0; i < width * height; i++) {
		alpha[i] = rgba[4 * i + (has_alpha ? 3 : 1)];
	}
	(*env)->ReleaseByteArrayElements(env, pixels, rgba, JNI_ABORT);
	pthread_mutex_lock(&s->lock);
	// The name is kept, and bound again in a new context after the surface is made anew.
	if(!f->tex) {
		glGenTextures(1, &f->tex);
	}
	glBindTexture(GL_TEXTURE_2D, f->tex);
	glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
	glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
	glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
	glTexImage2D(GL_TEXTURE_2D, 0, GL_ALPHA, width, height, 0, GL_ALPHA, GL_UNSIGNED_BYTE, alpha);
	free(alpha);
	f->width = width;
	f->height = height;
	f->first = firstchar;
	f->count = info_count;
	free(f->info);
	f->info = malloc(8 * info_count * sizeof(int));
	(*env)->GetIntArrayRegion(env, info, 0, 8 * info_count, f->info);
	f->line = 0;
	for(i = 0; i < info_count; i++) {
		if(f->info[8 * i + 6] + f->info[8 * i + 4] > f->line) {
			f->line = f->info[8 * i + 6] + f->info[8 * i + 4];
		}
	}
	pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_st_martin_bantumi_BantumiRenderer_nativeOnDrawFrame(JNIEnv *env,
		jobject renderer, jobject activity, jlong time) {
	State *s = get(env, activity);
	pthread_mutex_lock(&s->lock);
	// Sent here, as BantumiActivity holds a ConnectionThread only once it has started.
	if(s->pending == FINISH) {
		call(env, activity, "finishProgress", "()V");
		if(s->host) {
			send_byte(s, env, activity, s->num);
			s->seeded = 1;
		}
	} else if(s->pending == WARN) {
		jstring msg = s->warning[0] ? (*env)->NewStringUTF(env, s->warning) : (*env)->CallObjectMethod(
			env, activity, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, activity), "getString",
			"(I)Ljava/lang/String;"), R_string_connection_closed_msg);
		call(env, activity, "showWarning", "(Ljava/lang/String;)V", msg);
	}
	s->pending = NONE;
	// The computer plays a while after its turn comes.
	if(s->mode == PLAY && s->opponent == COMPUTER && s->game.turn == 1 && !s->game.over) {
		if(!s->computer_time) {
			s->computer_time = time + COMPUTER_DELAY;
		} else if(time >= s->computer_time) {
			game_move(&s->game, game_best_move(&s->game, 2 * s->level - 1));
			s->computer_time = 0;
		}
	}
	glClear(GL_COLOR_BUFFER_BIT);
	if(s->mode == PLAY) {
		draw_game(s);
	} else {
		draw_menu(s);
	}
	pthread_mutex_unlock(&s->lock);
}
