-- The FIN schema for PostgreSQL, in the place of Oracle's; db.sh loads it afresh.
DROP SCHEMA IF EXISTS fin CASCADE;
CREATE SCHEMA fin;

CREATE TABLE fin.fin_glbl_tkr (
    glbl_fin_tkr_id integer PRIMARY KEY,
    glbl_fin_tkr_nm varchar,
    glbl_fin_tkr_shrt_nm varchar,
    glbl_fin_tkr_na_typ varchar,
    glbl_fin_tkr_date_typ varchar,
    glbl_fin_tkr_trend varchar,
    glbl_fin_tkr_inc_op_bal varchar,
    glbl_fin_tkr_cntns_na_type varchar,
    glbl_fin_tkr_cntns_na_type_flg varchar,
    glbl_fin_tkr_actv varchar,
    glbl_fin_tkr_nw_inst varchar,
    glbl_fin_tkr_used_in_app varchar
);

CREATE TABLE fin.fin_glbl_tkr_na_typ (
    glbl_fin_tkr_id integer REFERENCES fin.fin_glbl_tkr ON DELETE CASCADE,
    na_typ varchar,
    PRIMARY KEY (glbl_fin_tkr_id, na_typ)
);

CREATE TABLE fin.fin_glbl_tkr_trend (
    glbl_fin_tkr_id integer REFERENCES fin.fin_glbl_tkr ON DELETE CASCADE,
    trend varchar,
    PRIMARY KEY (glbl_fin_tkr_id, trend)
);

CREATE TABLE fin.fin_glbl_tkr_vou_typ (
    glbl_fin_tkr_id integer REFERENCES fin.fin_glbl_tkr ON DELETE CASCADE,
    vou_typ varchar,
    PRIMARY KEY (glbl_fin_tkr_id, vou_typ)
);

CREATE SEQUENCE fin.fin_glbl_tkr_seq;

CREATE FUNCTION fin.fn_gen_fin_glbl_tkr_id() RETURNS numeric LANGUAGE sql
    AS $$ SELECT nextval('fin.fin_glbl_tkr_seq')::numeric $$;

CREATE FUNCTION fin.fn_is_tkr_used_in_app(p_tkr_id numeric) RETURNS varchar LANGUAGE sql
    AS $$ SELECT CASE WHEN EXISTS (SELECT 1 FROM fin.fin_glbl_tkr_vou_typ WHERE glbl_fin_tkr_id = p_tkr_id)
                      THEN 'Y' ELSE 'N' END $$;
